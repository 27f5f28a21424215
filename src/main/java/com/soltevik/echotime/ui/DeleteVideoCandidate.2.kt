/*
 * Asks MediaDeleteManager to delete a video candidate's content URIs. Only a direct deletion makes
 * the view model clean up the videos' keys, with no album involved, and then runs the candidate's
 * follow-up callback. Both other outcomes post the same failure message.
 */
package com.soltevik.echotime.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.soltevik.echotime.data.media.DeleteStartResult
import com.soltevik.echotime.data.media.MediaDeleteManager

internal suspend fun deleteVideoCandidate(
    context: Context,
    candidate: VideoDeleteCandidate,
    viewModel: EchoTimeViewModel,
    legacyVideoDeleteNeedsRetry: MutableState<Boolean>,
    videoDeleteAwaitingSystemResult: MutableState<VideoDeleteCandidate?>,
) {
    when (MediaDeleteManager.deleteDirectOrRequestPermission(context, candidate.videos.map { Uri.parse(it.contentUri) })) {
        DeleteStartResult.DeletedDirectly -> {
            viewModel.cleanupDeletedVideos(candidate.videos.map { it.videoKey })
            candidate.afterDelete?.invoke()
        }
        is DeleteStartResult.NeedsSystemConfirmation -> viewModel.postMessage("删除失败，视频可能已不存在，或系统未允许删除。")
        is DeleteStartResult.Failed -> viewModel.postMessage("删除失败，视频可能已不存在，或系统未允许删除。")
    }
    // This runs after every branch, so the retry flag and the pending video candidate are reset
    // whatever the outcome.
    legacyVideoDeleteNeedsRetry.value = false
    videoDeleteAwaitingSystemResult.value = null
}
