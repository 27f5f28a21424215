/*
 * Rechecks a pending video deletion against the videos the view model still reports as available,
 * then starts it. run() validates the list, builds an optional warning from the requested and
 * available counts, and narrows the candidate. The deletion step either passes the narrowed
 * candidate and the shared Compose states to startVideoDeleteCandidate or, with nothing left, runs
 * only collection cleanup and afterDelete.
 */
package com.soltevik.echotime.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VideoDeleteValidation(
    private val viewModel: EchoTimeViewModel,
    private val videoCandidate: VideoDeleteCandidate,
    private val showInfoDialog: (String, () -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val deleteStatePersistence: DeleteStatePersistence,
    private val legacyWritePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val deleteAwaitingSystemResult: MutableState<PendingPhotoSystemDelete?>,
    private val videoDeleteAwaitingSystemResult: MutableState<PendingVideoSystemDelete?>,
    private val deleteRetryNonce: MutableIntState,
    private val legacyVideoDelete: MutableState<VideoDeleteCandidate?>,
    private val pendingVideoDeleteRequest: MutableState<IntentSenderRequest?>
) {
    suspend fun run() {
        val validation = viewModel.validateVideosForOperation(videoCandidate.videos)
        // A null message means no dialog; the branch at the end relies on that.
        val message = invalidVideoMessage(
            requestedCount = videoCandidate.videos.size,
            availableCount = validation.available.size
        )
        // copy keeps collectionIdToRemove and afterDelete, so a shortened list still carries the
        // same follow-up work.
        val availableCandidate = videoCandidate.copy(videos = validation.available)
        // Deletes the videos that are still available; if none are left, only cleans up the collection.
        val proceed: () -> Unit = {
            if (availableCandidate.videos.isNotEmpty()) {
        
                // The dialog may call proceed after run() has returned, so the work goes through
                // scope instead of this suspend call.
                scope.launch {
        
                    startVideoDeleteCandidate(
        
                        viewModel = viewModel,
        
                        deleteState = deleteStatePersistence,
        
                        legacyWritePermissionLauncher = legacyWritePermissionLauncher,
        
                        context = context,
        
                        deleteAwaitingSystemResult = deleteAwaitingSystemResult,
        
                        videoDeleteAwaitingSystemResult = videoDeleteAwaitingSystemResult,
        
                        deleteRetryNonce = deleteRetryNonce,
        
                        legacyVideoDelete = legacyVideoDelete,
        
                        pendingVideoDeleteRequest = pendingVideoDeleteRequest,
        
                        candidate = availableCandidate
        
                    )
        
                }
        
            } else {
        
                // With 3 requested and 0 available, no delete request is made, but the collection
                // is still cleaned with an empty list and afterDelete still fires.
                scope.launch {
        
                    videoCandidate.collectionIdToRemove?.let { collectionId ->
        
                        viewModel.cleanupDeletedVideos(emptyList(), collectionId)
        
                    }
        
                    videoCandidate.afterDelete?.invoke()
        
                }
        
            }
        
        }

        // With a message, deletion waits until the dialog calls proceed; without one, it starts at
        // once.
        if (message != null) {
            showInfoDialog(message, proceed)
        } else {
            proceed()
        }
    }
}
