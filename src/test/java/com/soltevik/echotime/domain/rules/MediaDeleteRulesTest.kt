/*
 * Checks MediaDeleteRules, which walk a MediaDeleteQueue through deletion. Items that need the
 * system's confirmation go out in batches, and only the batch that was asked for may then be
 * applied. process stops at the first item that needs confirmation and resumes from it. A direct
 * delete of zero rows counts as done only when the file is known to be gone. Each step returns a
 * new queue that the caller passes to the next call.
 */
package com.soltevik.echotime.domain.rules

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MediaDeleteRulesTest {
    @Test
    fun aSystemConfirmationCoversAtMost2000ItemsAndOnlyTheBatchThatWasAsked() {
        // 2500 items followed by 1 and 2 again. The repeats are dropped, since what remains ends
        // at 2500.
        val queue = MediaDeleteQueue.start((1..2500).toList() + listOf(1, 2))
        val batch = MediaDeleteRules.systemConfirmationBatch(queue)
        assertEquals((1..2000).toList(), batch)
        // Applying exactly the batch that was asked for moves it to confirmed and leaves 2001 to
        // 2500.
        val next = MediaDeleteRules.afterSystemConfirmation(queue, batch)
        assertEquals((1..2000).toList(), next.confirmedDeletedOrMissing)
        assertEquals((2001..2500).toList(), next.remaining)
        // Another batch than the one asked for is refused.
        assertThrows(IllegalArgumentException::class.java) { MediaDeleteRules.afterSystemConfirmation(next, listOf(2002)) }
        val last = MediaDeleteRules.afterSystemConfirmation(next, MediaDeleteRules.systemConfirmationBatch(next))
        // Once the last 500 are confirmed, nothing is pending.
        assertEquals(null, last.pending)
    }

    @Test
    fun processingStopsAtTheItemThatNeedsConfirmationAndResumesThere() = runBlocking {
        val attempts = mutableListOf<String>()
        val first = MediaDeleteRules.process(MediaDeleteQueue.start(listOf("a", "b", "c"))) { item ->
            attempts += item
            if (item == "b") MediaDeleteAttempt.NeedsConfirmation("ask b") else MediaDeleteAttempt.DeletedOrMissing
        }
        // The cast fails the test if processing did not stop for confirmation.
        first as MediaDeleteQueueResult.NeedsConfirmation
        assertEquals("ask b", first.confirmation)
        // a is confirmed while b stays at the head with c, so resuming retries b.
        assertEquals(MediaDeleteQueue(listOf("a"), listOf("b", "c")), first.queue)
        val resumed = MediaDeleteRules.process(first.queue) { item ->
            attempts += item
            if (item == "c") MediaDeleteAttempt.Failed else MediaDeleteAttempt.DeletedOrMissing
        }
        // The failure keeps what was confirmed before it.
        assertEquals(MediaDeleteQueueResult.Failed(setOf("a", "b")), resumed)
        // b is attempted twice, once before its confirmation and once after.
        assertEquals(listOf("a", "b", "b", "c"), attempts)
    }

    @Test
    fun aDirectDeleteOfNoRowsCountsOnlyWhenTheFileIsKnownGone() {
        // One deleted row counts in any file state. Zero rows count only with false, and both null
        // and true fail.
        assertEquals(MediaDeleteAttempt.DeletedOrMissing, MediaDeleteRules.directDeleteAttempt(1, null))
        assertEquals(MediaDeleteAttempt.DeletedOrMissing, MediaDeleteRules.directDeleteAttempt(0, false))
        assertEquals(MediaDeleteAttempt.Failed, MediaDeleteRules.directDeleteAttempt(0, null))
        assertEquals(MediaDeleteAttempt.Failed, MediaDeleteRules.directDeleteAttempt(0, true))
    }
}
