/*
 * Ends a queue run in one of three ways: all done, paused with the saved queue and a confirmation
 * to request, or stopped by failure. Finished items become sets, so their order is lost.
 */
package com.soltevik.echotime.domain.rules

sealed class MediaDeleteQueueResult<out T, out Confirmation> {
    data class Completed<out T>(
        val confirmedDeletedOrMissing: Set<T>
    ) : MediaDeleteQueueResult<T, Nothing>()

    data class NeedsConfirmation<out T, out Confirmation>(
        val queue: MediaDeleteQueue<T>,
        val confirmation: Confirmation
    ) : MediaDeleteQueueResult<T, Confirmation>()

    data class Failed<out T>(
        val confirmedDeletedOrMissing: Set<T>
    ) : MediaDeleteQueueResult<T, Nothing>()
}
