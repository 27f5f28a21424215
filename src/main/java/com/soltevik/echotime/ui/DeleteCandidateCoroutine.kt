/*
 * Checks a delete candidate's photos through the view model and keeps only those it reports as
 * available. It then either starts the delete for that subset or, when no photos remain, runs the
 * candidate's follow-up action. If invalidPhotoMessage returns a message, an info dialog is shown
 * first and the same continuation is handed to it.
 */
package com.soltevik.echotime.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeleteCandidateCoroutine(
    private val viewModel: EchoTimeViewModel,
    private val candidate: DeleteCandidate,
    private val showInfoDialog: (String, () -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val deleteLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val legacyDeleteNeedsRetry: MutableState<Boolean>,
    private val deleteAwaitingSystemResult: MutableState<DeleteCandidate?>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val partition = viewModel.validatePhotosForOperation(candidate.photos)
        val invalidMessage = invalidPhotoMessage(candidate.photos.size, partition.available.size)
        // The copy replaces only the photo list, so afterDelete and the other fields of the
        // candidate carry over.
        val validatedCandidate = candidate.copy(photos = partition.available)
        // Built once so both branches below share one continuation; in the dialog branch it runs
        // only when showInfoDialog calls it back.
        val proceedDelete: () -> Unit = {
            if (validatedCandidate.photos.isEmpty()) {
                // Nothing left to delete; run the follow-up action directly.
                candidate.afterDelete?.invoke()
            } else {
                // Launching in scope keeps proceedDelete a non-suspending lambda, so the dialog
                // can call it later.
                scope.launch {
                    startDeleteCandidate(
                        context = context,
                        viewModel = viewModel,
                        deleteLauncher = deleteLauncher,
                        legacyDeleteNeedsRetry = legacyDeleteNeedsRetry,
                        deleteAwaitingSystemResult = deleteAwaitingSystemResult,
                        candidate = validatedCandidate
                    )
                }
            }
        }
        if (invalidMessage == null) {
            proceedDelete()
        } else {
            showInfoDialog(invalidMessage, proceedDelete)
        }
    }
}
