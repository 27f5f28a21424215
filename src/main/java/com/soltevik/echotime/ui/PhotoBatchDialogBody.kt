/*
 * Picks the batch dialog's content from the selected result key and the edit mode, then assembles
 * it from the child composables. The selected key and edit mode live in MutableState objects owned
 * by the caller. The editor and detail views clear the selected key through their close callbacks,
 * while the list items receive the same state objects. Every child reads screenState, so a change
 * in screen state recomposes this function and its children. The scroll index and offset are
 * hoisted to the caller, so the list position survives while the detail view replaces it.
 */
package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.PhotoBatchBudget
import com.soltevik.echotime.domain.rules.PhotoBatchResultRules
import com.soltevik.echotime.ui.theme.EchoTimePalette
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Main body of the batch dialog: the note editor, the result detail or the
// result list with its footer, depending on the selected item and edit mode.
@Composable
internal fun PhotoBatchDialogBody(
    controller: PhotoBatchController,
    photosByKey: Map<String, PhotoItem>,
    screenState: State<PhotoBatchScreenState>,
    selectedKeyState: MutableState<String?>,
    editModeState: MutableState<String>,
    overlayContent: (@Composable (JSONObject) -> Unit)?,
    scrollIndex: MutableIntState,
    scrollOffset: MutableIntState,
    locked: Boolean,
    anchorViewState: MutableState<View?>,
    onStart: () -> Unit,
    onPause: () -> Unit,
    photoLimit: Int,
    budget: PhotoBatchBudget,
    configReady: Boolean,
    statusText: String,
    onRetry: () -> Unit,
    onMessage: (PhotoItem) -> Unit,
    headerExpanded: MutableState<Boolean>,
    headerConfirming: MutableState<Boolean>,
    headerMessage: MutableState<Boolean>,
    mediaSpeechSettings: MediaSpeechSettings,
    isDarkTheme: Boolean,
    speakingState: State<PhotoBatchInteractionState>,
    playingKeyState: MutableState<String?>,
    hapticView: View,
    coroutineScope: CoroutineScope,
    expandedKeyState: MutableState<Boolean>,
    footerExpanded: MutableState<Boolean>
) {
    val screen by screenState
    var selectedKey by selectedKeyState
    val editMode by editModeState
    var anchorView by anchorViewState

    // Searches every batch item of the current record for the selected key. The result is null
    // when there is no record, no key is selected, or no item has that key, and in each of those
    // cases the list is shown.
    val batchItem = screen.record
        ?.allBatchItems()
        ?.firstOrNull { it.optString("key") == selectedKey }

    // The "edit" check is not part of the if/else below. So when editing, the note editor dialog
    // is drawn over the list rather than replacing it.
    if (batchItem != null && editMode == "edit") {
        PhotoBatchNoteEditorDialog(controller, batchItem.getString("key"), { selectedKey = null })
    }

    if (batchItem != null && editMode != "edit") {
        // The photo can be null when photosByKey has no entry for the selected key. Closing the
        // detail clears the selection, and the next composition falls back to the list.
        PhotoBatchResultDetail(controller, batchItem, photosByKey[selectedKey], editMode, { selectedKey = null })
    } else {
        Column(Modifier.safeDrawingPadding()) {
            // Uses the same title as the visible heading below, so a change to one text should be
            // made to the other.
            WindowAccessibilityTitle(if (controller.reviewOnly) "AI 复核" else "批量识别并备注", true)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                TextButton(onClick = controller::hide) {
                    PhotoBatchCloseButtonLabel(controller, locked, screenState)
                }
                Text(
                    if (controller.reviewOnly) "AI 复核" else "批量识别并备注",
                    modifier = Modifier.padding(12.dp).semantics { heading() },
                    style = MaterialTheme.typography.titleLarge
                )
            }
            HorizontalDivider()

            // Results are hidden while the next batch is being chosen.
            val results = screen.record
                ?.takeUnless { screen.choosingNext }
                ?.batchResults()
                .orEmpty()
            // displayIndices returns positions into results that are worked out from the keys and
            // the result priority. For example, keys a, b, c with returned indices [2, 0] display
            // c then a. With overlay content present, the list is empty and only the header, which
            // receives the overlay, is shown.
            val displayed: List<JSONObject> = if (overlayContent == null) {
                PhotoBatchResultRules.displayIndices(results.map { it.getString("key") }, screen.resultPriority)
                    .map { results[it] }
            } else {
                emptyList()
            }

            // weight(1f) gives the list all the height left after the title row and the footer, so
            // the footer stays at the bottom. The key list sets how many rows exist, and each
            // row's lambda gets its index into displayed.
            BatchResultList(
                Modifier.weight(1f),
                scrollIndex,
                scrollOffset,
                displayed.map { it.getString("key") },
                { anchorView = it },
                {
                    PhotoBatchResultListHeader(
                        screenState, overlayContent, controller, onStart, onPause, photoLimit, budget,
                        configReady, statusText, onRetry, onMessage, headerExpanded, headerConfirming,
                        headerMessage
                    )
                },
                { index ->
                    PhotoBatchResultListItem(
                        displayed, photosByKey, mediaSpeechSettings, isDarkTheme, speakingState, screenState,
                        selectedKeyState, playingKeyState, hapticView, coroutineScope, controller,
                        expandedKeyState, editModeState, index
                    )
                }
            )

            // Uses the same condition as the results above, so the footer disappears together with
            // the results while the next batch is being chosen.
            screen.record?.takeUnless { screen.choosingNext }?.let { record ->
                HorizontalDivider()
                Surface(color = EchoTimePalette.surfaceAlt) {
                    PhotoBatchFooter(record, controller, onRetry, locked, screenState, footerExpanded)
                }
            }
        }
    }
}
