package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.MultiSelectModeRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Turns multi-select on; a long-pressed photo starts the selection with its own key.
 */
internal fun enterMultiSelect(
    hapticFeedback: HapticFeedback,
    viewModel: EchoTimeViewModel,
    multiSelect: MutableState<Boolean>,
    selectedKeys: MutableState<Set<String>>,
    initialKey: String? = null,
) {
    if (initialKey != null) selectedKeys.value = setOf(initialKey)
    if (multiSelect.value) return
    multiSelect.value = true
    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
    viewModel.postMessage(MultiSelectModeRules.ENTER_MESSAGE)
}

/**
 * Turns multi-select off; the selection is cleared unless the caller keeps it.
 */
internal fun exitMultiSelect(
    selectedKeys: MutableState<Set<String>>,
    hapticFeedback: HapticFeedback,
    viewModel: EchoTimeViewModel,
    multiSelect: MutableState<Boolean>,
    clearSelection: Boolean = true,
) {
    if (clearSelection) selectedKeys.value = emptySet()
    if (!multiSelect.value) return
    multiSelect.value = false
    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
    viewModel.postMessage(MultiSelectModeRules.EXIT_MESSAGE)
}

internal fun updateSelection(
    hapticFeedback: HapticFeedback,
    selectedKeys: MutableState<Set<String>>,
    newKeys: Set<String>,
) {
    if (selectedKeys.value == newKeys) return
    selectedKeys.value = newKeys
    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

internal fun togglePhoto(
    selectedPhotoKeys: MutableState<Set<String>>,
    hapticFeedback: HapticFeedback,
    view: View,
    item: PhotoItem,
) {
    val select = item.photoKey !in selectedPhotoKeys.value
    updateSelection(
        hapticFeedback,
        selectedPhotoKeys,
        if (select) selectedPhotoKeys.value + item.photoKey else selectedPhotoKeys.value - item.photoKey,
    )
    view.announceForAccessibility(MultiSelectModeRules.selectionToggleAnnouncement(select))
}

/**
 * Checks that the photo's file can still be opened before anything is done with it; a photo that
 * is gone is reported through the info dialog, and the list refreshes after it is confirmed.
 */
internal fun validateSinglePhoto(
    scope: CoroutineScope,
    viewModel: EchoTimeViewModel,
    onShowInfoDialog: (String, () -> Unit) -> Unit,
    photo: PhotoItem,
    onValid: (PhotoItem) -> Unit,
) {
    // Main: what follows navigates or opens dialogs.
    scope.launch(Dispatchers.Main.immediate) {
        val partition = viewModel.validatePhotosForOperation(listOf(photo))
        val valid = partition.available.firstOrNull()
        if (valid != null) {
            onValid(valid)
        } else {
            onShowInfoDialog(invalidPhotoMessage(1, 0).orEmpty()) { viewModel.refresh() }
        }
    }
}
