/*
 * Finishes a pending album pick by adding or moving the chosen photos into the target album, then
 * picks a message from the repository's outcome. The pending selection is cleared and refreshState
 * is called before onCompleted gets the message.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.AlbumRules
import kotlinx.coroutines.flow.update

internal suspend fun EchoTimeViewModel.runAlbumSelectionCompletion(
    pending: PendingAlbumSelection,
    targetKey: Long,
    onCompleted: (String) -> Unit,
) {
    val resultMessage = when (pending.mode) {
        AlbumSelectionMode.Add -> {
            val addedCount = albumRepository.addToAlbum(targetKey, pending.photoKeys)
            // Zero added means every photo was already there; the wording then depends on the key
            // count, so one key gets the single-photo text.
            if (addedCount == 0) {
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
            // A move without a source album returns early, leaving the pending selection set and
            // never calling onCompleted.
            val sourceKey = pending.sourceAlbumId ?: return
            val result = albumRepository.moveToAlbum(
                sourceAlbumId = sourceKey,
                targetAlbumId = targetKey,
                photoKeys = pending.photoKeys,
            )
            // The duplicate message is used only when nothing moved; a partial move, such as 2
            // moved and 1 skipped, still reports success.
            if (result.moved.isEmpty() && result.skippedExistingInTarget.isNotEmpty()) {
                AlbumRules.moveDuplicateMessage(result.skippedExistingInTarget.size)
            } else {
                "已移动到图集。"
            }
        }
    }
    _state.update { it.copy(pendingAlbumSelection = null) }
    refreshState()
    onCompleted(resultMessage)
}
