/*
 * Finishes a pending album add or move through albumRepository, chooses a user message from the
 * result, clears the pending selection and refreshes state before handing the message to the
 * callback. The non-suspending form reads the pending selection from state and launches the
 * suspending form in viewModelScope.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.AlbumRules
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 完成一次图集选择，并刷新界面状态。
 */
suspend fun EchoTimeViewModel.completeAlbumSelection(
    pending: PendingAlbumSelection,
    targetAlbumId: Long,
    onCompleted: (String) -> Unit,
) {
    val message = when (pending.mode) {
        AlbumSelectionMode.Add -> {
            val added = albumRepository.addToAlbum(targetAlbumId, pending.photoKeys)
            // Zero added means the photos were already in the target album, and the wording then
            // depends on whether one photo or several were chosen.
            if (added == 0) {
                if (pending.photoKeys.size == 1) {
                    "图片已在该图集中。"
                } else {
                    "所选图片已在该图集中。"
                }
            } else {
                "已添加到图集。"
            }
        }

        AlbumSelectionMode.Move -> {
            // Without a source album the function returns here, so the pending selection stays set
            // and onCompleted is never called.
            val sourceAlbumId = pending.sourceAlbumId ?: return
            val result = albumRepository.moveToAlbum(sourceAlbumId, targetAlbumId, pending.photoKeys)
            if (result.moved.isEmpty() && result.skippedExistingInTarget.isNotEmpty()) {
                AlbumRules.moveDuplicateMessage(result.skippedExistingInTarget.size)
            } else {
                "已移动到图集。"
            }
        }
    }
    _state.update { it.copy(pendingAlbumSelection = null) }
    refreshState()
    onCompleted(message)
}

/**
 * The picker's form: completes the pending selection (nothing when none is pending) with the
 * chosen album and hands the result message to onMessage.
 */
fun EchoTimeViewModel.completeAlbumSelection(targetAlbumId: Long, onMessage: (String) -> Unit) {
    val pending = _state.value.pendingAlbumSelection ?: return
    viewModelScope.launch { completeAlbumSelection(pending, targetAlbumId, onMessage) }
}
