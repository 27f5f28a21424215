/*
 * Outcome of deleting one item: gone, blocked on a confirmation of caller-chosen type, or failed.
 */
package com.soltevik.echotime.domain.rules

sealed class MediaDeleteAttempt<out Confirmation> {
    data object DeletedOrMissing : MediaDeleteAttempt<Nothing>()
    data class NeedsConfirmation<out Confirmation>(
        val confirmation: Confirmation
    ) : MediaDeleteAttempt<Confirmation>()
    data object Failed : MediaDeleteAttempt<Nothing>()
}
