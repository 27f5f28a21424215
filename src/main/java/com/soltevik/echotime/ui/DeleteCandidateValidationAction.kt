/*
 * Checks a delete candidate's photos with the view model and keeps only those it reports as
 * available. If the counts produce a warning message, the message and the continuation go to
 * showInfoDialog; otherwise deletion starts at once. When photos remain, they are passed to
 * startDeleteCandidate along with the given state holders. When none remain, only album cleanup
 * and the candidate's afterDelete callback run.
 */
package com.soltevik.echotime.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 校验待删除照片；有失效照片时先提示，再继续删除流程。
 */
internal class DeleteCandidateValidationAction(
    viewModel: EchoTimeViewModel,
    candidate: DeleteCandidate,
    showInfoDialog: (String, (() -> Unit)?) -> Unit,
    scope: CoroutineScope,
    persistence: DeleteStatePersistence,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    deleteAwaitingSystemResult: MutableState<PendingPhotoSystemDelete?>,
    videoDeleteAwaitingSystemResult: MutableState<PendingVideoSystemDelete?>,
    deleteRetryNonce: MutableIntState,
    legacyPhotoDelete: MutableState<DeleteCandidate?>,
    pendingPhotoDeleteRequest: MutableState<IntentSenderRequest?>
) : suspend () -> Unit {
    /**
     * Constructor arguments are kept as private fields so that invoke, and the lambda it builds,
     * can pass them on later.
     */
    private val viewModel = viewModel
    private val candidate = candidate
    private val showInfoDialog = showInfoDialog
    private val scope = scope
    private val persistence = persistence
    private val launcher = launcher
    private val context = context
    private val deleteAwaitingSystemResult = deleteAwaitingSystemResult
    private val videoDeleteAwaitingSystemResult = videoDeleteAwaitingSystemResult
    private val deleteRetryNonce = deleteRetryNonce
    private val legacyPhotoDelete = legacyPhotoDelete
    private val pendingPhotoDeleteRequest = pendingPhotoDeleteRequest

    override suspend operator fun invoke() {
        // Only partition.available is used below; the photos that failed validation are not passed
        // on.
        val partition = viewModel.validatePhotosForOperation(candidate.photos)
        // For example, 5 requested and 3 available passes 5 and 3; a null result means no dialog
        // is shown.
        val invalidMessage = invalidPhotoMessage(
            requestedCount = candidate.photos.size,
            availableCount = partition.available.size
        )
        // copy keeps every other field of the candidate, such as its album id and afterDelete
        // callback, and replaces only the photo list.
        val perDeleteCandidate: DeleteCandidate = candidate.copy(photos = partition.available)
        // This is a plain, non-suspending lambda so it can be handed to the dialog as its
        // callback; each branch launches a coroutine in scope to reach the suspend calls.
        val doStartDelete: () -> Unit = {
            if (perDeleteCandidate.photos.isNotEmpty()) {
                scope.launch {
                    startDeleteCandidate(
                        viewModel = viewModel,
                        persistence = persistence,
                        launcher = launcher,
                        context = context,
                        deleteAwaitingSystemResult = deleteAwaitingSystemResult,
                        videoDeleteAwaitingSystemResult = videoDeleteAwaitingSystemResult,
                        deleteRetryNonce = deleteRetryNonce,
                        legacyPhotoDelete = legacyPhotoDelete,
                        pendingPhotoDeleteRequest = pendingPhotoDeleteRequest,
                        candidate = perDeleteCandidate
                    )
                }
            } else {
                // 没有可删除的照片时，仅清理相册并执行后续回调
                scope.launch {
                    // With no album id, this step is skipped and only afterDelete may run.
                    candidate.albumIdToRemove?.let { albumId ->
                        viewModel.cleanupDeletedPhotos(
                            photoKeys = emptyList(),
                            albumIdToRemove = albumId
                        )
                    }
                    if (candidate.afterDelete != null) {
                        candidate.afterDelete.invoke()
                    }
                }
            }
        }
        // The dialog receives doStartDelete, so whether and when deletion runs is left to that
        // callback.
        if (invalidMessage != null) {
            showInfoDialog(invalidMessage, doStartDelete)
        } else {
            doStartDelete()
        }
    }
}
