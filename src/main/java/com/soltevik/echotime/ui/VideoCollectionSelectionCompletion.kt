/*
 * Completes a pending video collection pick by adding or moving the chosen videos, building a
 * message from the result. It then clears the pending selection and calls refreshVideoState before
 * passing the message to onCompleted.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.VideoCollectionRules
import kotlinx.coroutines.flow.update

internal suspend fun EchoTimeViewModel.runVideoCollectionSelectionCompletion(
    pending: PendingVideoCollectionSelection,
    targetKey: Long,
    onCompleted: (String) -> Unit,
) {
    val resultMessage = when (pending.mode) {
        VideoCollectionSelectionMode.Add -> {
            // Videos are resolved from their keys with selectedVideos, so the repository receives
            // video values, not keys.
            val addedCount = videoCollectionRepository.addToCollection(
                collectionId = targetKey,
                videos = selectedVideos(pending.videoKeys),
            )
            // A zero count means all videos were already in the collection; one key selects the
            // singular wording.
            if (addedCount == 0) {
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
            // With no source collection, the function returns without a message and leaves the
            // pending selection in state.
            val sourceKey = pending.sourceCollectionId ?: return
            val result = videoCollectionRepository.moveToCollection(
                fromCollectionId = sourceKey,
                toCollectionId = targetKey,
                videos = selectedVideos(pending.videoKeys),
            )
            // Only a move where nothing moved and some were skipped gets the duplicate text,
            // counted by the skipped size.
            if (result.moved.isEmpty() && result.skippedExistingInTarget.isNotEmpty()) {
                VideoCollectionRules.moveDuplicateMessage(result.skippedExistingInTarget.size)
            } else {
                "已移动到影集。"
            }
        }
    }
    // Clearing the pending selection first ensures that a refresh and the callback no longer see
    // the finished pick.
    _state.update { it.copy(pendingVideoCollectionSelection = null) }
    refreshVideoState()
    onCompleted(resultMessage)
}
