/*
 * Starts deletion of a photo batch and a video batch, either of which may be null, and passes each
 * startDelete result to the matching photo or video handler together with the Compose state for
 * awaiting system results and pending intent-sender requests.
 */
package com.soltevik.echotime.ui

import android.content.Context
import android.net.Uri
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import com.soltevik.echotime.data.media.MediaDeleteManager

internal suspend fun legacyWritePermissionDelete(
    photo: DeleteCandidate?,
    context: Context,
    video: VideoDeleteCandidate?,
    deleteStatePersistence: DeleteStatePersistence,
    viewModel: EchoTimeViewModel,
    deleteAwaitingSystemResult: MutableState<PendingPhotoSystemDelete?>,
    pendingPhotoDeleteRequest: MutableState<IntentSenderRequest?>,
    videoDeleteAwaitingSystemResult: MutableState<PendingVideoSystemDelete?>,
    pendingVideoDeleteRequest: MutableState<IntentSenderRequest?>
) {
    // Runs before the video branch; a null photo candidate skips it, and each stored contentUri
    // string is parsed to a Uri first.
    photo?.let { candidate ->
        handlePhotoDeleteResult(
            deleteStatePersistence = deleteStatePersistence,
            viewModel = viewModel,
            deleteAwaitingSystemResult = deleteAwaitingSystemResult,
            pendingPhotoDeleteRequest = pendingPhotoDeleteRequest,
            candidate = candidate,
            result = MediaDeleteManager.startDelete(context, candidate.photos.map { Uri.parse(it.contentUri) })
        )
    }
    // Runs even when a photo batch was just handled, so both deletions can start in one call.
    video?.let { candidate ->
        handleVideoDeleteResult(
            deleteStatePersistence = deleteStatePersistence,
            viewModel = viewModel,
            videoDeleteAwaitingSystemResult = videoDeleteAwaitingSystemResult,
            pendingVideoDeleteRequest = pendingVideoDeleteRequest,
            candidate = candidate,
            result = MediaDeleteManager.startDelete(context, candidate.videos.map { Uri.parse(it.contentUri) })
        )
    }
}
