/*
 * Finishes a pending video add or move through videoCollectionRepository, chooses a message from
 * the result, clears the pending selection and refreshes video state, then passes the message to
 * onCompleted.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.VideoCollectionRules
import kotlinx.coroutines.flow.update

/**
 * 完成一次视频影集选择，并刷新界面状态。
 */
suspend fun EchoTimeViewModel.completeVideoCollectionSelection(
    pending: PendingVideoCollectionSelection,
    targetCollectionId: Long,
    onCompleted: (String) -> Unit,
) {
    val message = when (pending.mode) {
        VideoCollectionSelectionMode.Add -> {
            val added = videoCollectionRepository.addToCollection(targetCollectionId, pending.videoKeys)
            if (added == 0) {
                if (pending.videoKeys.size == 1) {
                    "视频已在该影集中。"
                } else {
                    "所选视频已在该影集中。"
                }
            } else {
                "已添加到影集。"
            }
        }

        VideoCollectionSelectionMode.Move -> {
            // A missing source collection returns early, so the pending selection stays set and
            // onCompleted is not called.
            val sourceCollectionId = pending.sourceCollectionId ?: return
            val result = videoCollectionRepository.moveToCollection(
                sourceCollectionId,
                targetCollectionId,
                pending.videoKeys,
            )
            // The duplicate message is used only when nothing moved and some keys were skipped
            // because they were already in the target.
            if (result.moved.isEmpty() && result.skippedExistingInTarget.isNotEmpty()) {
                VideoCollectionRules.moveDuplicateMessage(result.skippedExistingInTarget.size)
            } else {
                "已移动到影集。"
            }
        }
    }
    _state.update { it.copy(pendingVideoCollectionSelection = null) }
    refreshVideoState()
    onCompleted(message)
}
