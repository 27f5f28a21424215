/*
 * Builds a photo row's long-press handler. It enters multi-select, starting from that photo, only
 * when multi-select is off; otherwise it does nothing. The class wraps the closure as an invokable
 * object.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.soltevik.echotime.domain.model.PhotoItem

private fun photoLongPressAction(
    photo: PhotoItem,
    multiSelect: MutableState<Boolean>,
    hapticFeedback: HapticFeedback,
    viewModel: EchoTimeViewModel,
    selectedKeys: MutableState<Set<String>>,
): () -> Unit = {
    if (!multiSelect.value) {
        enterMultiSelect(hapticFeedback, viewModel, multiSelect, selectedKeys, photo.photoKey)
    }
}

/**
 * The row's long press as the class PhotoListItemContent builds; it runs photoLongPressAction.
 */
internal class PhotoLongPressAction(
    item: PhotoItem,
    multiSelect: MutableState<Boolean>,
    haptics: HapticFeedback,
    viewModel: EchoTimeViewModel,
    selectedKeys: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * The closure captures the state holders, so multiSelect is read at each press, not at
     * construction.
     */
    private val action = photoLongPressAction(item, multiSelect, haptics, viewModel, selectedKeys)

    override fun invoke() = action()
}
