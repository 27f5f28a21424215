package com.soltevik.echotime.ui

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalView
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem
import org.json.JSONObject

// The batch dialog: the body of PhotoBatchDialog.4.kt (options and funding in the list header,
// the results, the footer with pause, resume and retry) in a window, or embedded in a screen.
// PhotoBatchDialog.2.kt holds another version of this function and is left out of the build.
@Composable
fun PhotoBatchDialog(
    controller: PhotoBatchController,
    onLogin: () -> Unit,
    onBuy: () -> Unit,
    onRecharge: () -> Unit,
    onSingle: (PhotoItem) -> Unit = {},
    embedded: Boolean = false,
    reviewResults: @Composable ((JSONObject) -> Unit)? = null,
    photos: List<PhotoItem> = emptyList(),
    speech: MediaSpeechSettings = MediaSpeechSettings.default()
) {
    val screenState = controller.state.collectAsState()
    val state = screenState.value
    PhotoBatchKeepAwake(controller)
    // Everything below leaves the composition while hidden, so a reopened dialog starts fresh.
    if (!state.visible) return
    val selectedKey = remember { mutableStateOf<String?>(null) }
    val editMode = remember { mutableStateOf("") }
    val consentChecked = remember { mutableStateOf(false) }
    val confirmClose = remember { mutableStateOf(false) }
    PhotoBatchAnnouncements(state)
    BackHandler { controller.hide() }
    // With the "skip" strategy, photos that already have a note are not counted.
    val count = state.photos.count { state.noteStrategy != "skip" || it.noteText.isBlank() }
    val canStart = !state.busy && !state.running &&
        (state.consent?.consent?.let { !it.required || it.confirmed } == true || consentChecked.value)
    BatchSurface(embedded, controller::hide) {
        PhotoBatchDialogBody(
            controller, remember(photos) { photos.associateBy { it.photoKey } }, screenState, selectedKey, editMode,
            reviewResults, remember { mutableIntStateOf(0) }, remember { mutableIntStateOf(0) },
            // A run over the unnoted photos offers the next batch while some are left.
            !controller.reviewOnly && controller.remainingUnnoted().isNotEmpty(),
            remember { mutableStateOf<View?>(null) }, onLogin, onBuy, count, batchBudget(count, state.options), canStart,
            state.noteStrategy, onRecharge, onSingle, remember { mutableStateOf(false) }, consentChecked,
            remember { mutableStateOf(false) }, speech, rememberBatchReaderEnabled(),
            controller.interactions.state.collectAsState(), remember { mutableStateOf<String?>(null) }, LocalView.current,
            rememberCoroutineScope(), remember { mutableStateOf(false) }, confirmClose
        )
    }
    if (confirmClose.value) {
        val items = state.record?.batchResults().orEmpty()
        AlertDialog(
            onDismissRequest = { confirmClose.value = false },
            confirmButton = { PhotoBatchConfirm(controller, confirmClose) },
            text = { Column { PhotoBatchSummary(items.count { it.getString("state") !in setOf("pending", "waiting") }, items) } }
        )
    }
}
