/*
 * Checks which videos of a delete candidate are still available, then deletes only those through
 * startVideoDeleteCandidate in a new coroutine on the given scope. When some videos are no longer
 * available, the message from invalidVideoMessage is shown first, and the deletion runs as that
 * dialog's follow-up callback.
 */
package com.soltevik.echotime.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun deleteVideoCandidate(
    viewModel: EchoTimeViewModel,
    videoCandidate: VideoDeleteCandidate,
    showInfoDialog: (String, () -> Unit) -> Unit,
    scope: CoroutineScope,
    context: Context,
    videoDeleteLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    legacyVideoDeleteNeedsRetry: MutableState<Boolean>,
    videoDeleteAwaitingSystemResult: MutableState<VideoDeleteCandidate?>
) {
    val partition = viewModel.validateVideosForOperation(videoCandidate.videos)
    // The message is built from the requested count and the available count; a null result leads
    // straight to deletion without a dialog.
    val unavailableMessage = invalidVideoMessage(videoCandidate.videos.size, partition.available.size)
    val availableCandidate = videoCandidate.copy(videos = partition.available)
    // Deletes the videos that are still available, or finishes at once when none are left.
    val proceed: () -> Unit = {
        if (availableCandidate.videos.isNotEmpty()) {
            scope.launch {
                startVideoDeleteCandidate(
                    context,
                    viewModel,
                    videoDeleteLauncher,
                    legacyVideoDeleteNeedsRetry,
                    videoDeleteAwaitingSystemResult,
                    availableCandidate
                )
            }
        } else {
            // With nothing left to delete, the candidate's afterDelete callback, if set, still
            // runs, so the caller's follow-up is not skipped.
            videoCandidate.afterDelete?.invoke()
        }
    }
    if (unavailableMessage == null) {
        proceed()
    } else {
        // Deletion waits until the info dialog calls proceed, so the user sees the message before
        // anything is removed.
        showInfoDialog(unavailableMessage, proceed)
    }
}
