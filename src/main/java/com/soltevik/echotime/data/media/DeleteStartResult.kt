/*
 * Outcome of trying to delete media: either a system confirmation request for the caller to
 * launch, a delete that already finished, or a failure with a user-facing message.
 */
package com.soltevik.echotime.data.media

import androidx.activity.result.IntentSenderRequest

sealed class DeleteStartResult {
    data class NeedsSystemConfirmation(
        val request: IntentSenderRequest
    ) : DeleteStartResult()

    data object DeletedDirectly : DeleteStartResult()

    data class Failed(
        val message: String
    ) : DeleteStartResult()
}
