/*
 * Drives a media delete queue: process tries items in order through a caller-supplied delete and
 * pauses at the first item that needs confirmation. A paused queue is advanced by taking
 * systemConfirmationBatch and passing that same batch to afterSystemConfirmation.
 */
package com.soltevik.echotime.domain.rules

object MediaDeleteRules {
    private const val MAX_SYSTEM_DELETE_ITEMS = 2000

    /**
     * Takes at most 2000 items from the front of remaining, so with 2500 remaining the batch is
     * the first 2000.
     */
    fun <T> systemConfirmationBatch(queue: MediaDeleteQueue<T>): List<T> {
        return queue.remaining.take(MAX_SYSTEM_DELETE_ITEMS)
    }

    fun <T> afterSystemConfirmation(
        queue: MediaDeleteQueue<T>,
        batch: List<T>
    ): MediaDeleteQueue<T> {
        // A stale or different batch throws IllegalArgumentException instead of marking the wrong
        // items as gone.
        require(batch == systemConfirmationBatch(queue)) {
            "Delete confirmation does not match pending batch."
        }
        return MediaDeleteQueue(
            confirmedDeletedOrMissing = (queue.confirmedDeletedOrMissing + batch).distinct(),
            remaining = queue.remaining.drop(batch.size)
        )
    }

    // Deletes items one by one until the queue is empty or an item needs confirmation or fails.
    suspend fun <T, Confirmation> process(
        initial: MediaDeleteQueue<T>,
        attemptDelete: suspend (T) -> MediaDeleteAttempt<Confirmation>
    ): MediaDeleteQueueResult<T, Confirmation> {
        val confirmed = initial.confirmedDeletedOrMissing.toMutableList()
        val remaining = initial.remaining.toMutableList()
        while (remaining.isNotEmpty()) {
            when (val attempt = attemptDelete(remaining.first())) {
                // Only the head is tried, and removing it lets the next pass reach the following
                // item.
                MediaDeleteAttempt.DeletedOrMissing -> confirmed += remaining.removeAt(0)
                is MediaDeleteAttempt.NeedsConfirmation -> {
                    // The blocked item stays at the head of remaining, so it is part of the next
                    // system batch.
                    return MediaDeleteQueueResult.NeedsConfirmation(
                        queue = MediaDeleteQueue(
                            confirmedDeletedOrMissing = confirmed.toList(),
                            remaining = remaining.toList()
                        ),
                        confirmation = attempt.confirmation
                    )
                }
                MediaDeleteAttempt.Failed -> {
                    // Unfinished items are discarded, and only those already confirmed are
                    // reported.
                    return MediaDeleteQueueResult.Failed(confirmed.toSet())
                }
            }
        }
        return MediaDeleteQueueResult.Completed(confirmed.toSet())
    }

    // Nothing deleted still counts as success when the item is known to be gone.
    fun directDeleteAttempt(
        deleteCount: Int,
        existsAfterDelete: Boolean?
    ): MediaDeleteAttempt<Nothing> {
        // A count of 0 with existsAfterDelete false succeeds, while 0 with null or true, or a
        // negative count, fails.
        return if (deleteCount > 0 || (deleteCount == 0 && existsAfterDelete == false)) {
            MediaDeleteAttempt.DeletedOrMissing
        } else {
            MediaDeleteAttempt.Failed
        }
    }
}
