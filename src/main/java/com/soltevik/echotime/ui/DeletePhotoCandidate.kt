/*
 * Asks MediaDeleteManager to delete a photo candidate's content URIs. Only a direct deletion makes
 * the view model clean up the photos' keys and the album to remove, and then runs the candidate's
 * follow-up callback. Both other outcomes post the same failure message.
 */
package com.soltevik.echotime.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.soltevik.echotime.data.media.DeleteStartResult
import com.soltevik.echotime.data.media.MediaDeleteManager

internal suspend fun deletePhotoCandidate(
    context: Context,
    candidate: DeleteCandidate,
    viewModel: EchoTimeViewModel,
    legacyDeleteNeedsRetry: MutableState<Boolean>,
    deleteAwaitingSystemResult: MutableState<DeleteCandidate?>,
) {
    when (MediaDeleteManager.deleteDirectOrRequestPermission(context, candidate.photos.map { Uri.parse(it.contentUri) })) {
        DeleteStartResult.DeletedDirectly -> {
            viewModel.cleanupDeletedPhotos(candidate.photos.map { it.photoKey }, candidate.albumIdToRemove)
            candidate.afterDelete?.invoke()
        }
        is DeleteStartResult.NeedsSystemConfirmation -> viewModel.postMessage("删除失败，图片可能已不存在，或系统未允许删除。")
        is DeleteStartResult.Failed -> viewModel.postMessage("删除失败，图片可能已不存在，或系统未允许删除。")
    }
    // This runs after every branch, so the retry flag and the pending candidate are reset whatever
    // the delete outcome.
    legacyDeleteNeedsRetry.value = false
    deleteAwaitingSystemResult.value = null
}
