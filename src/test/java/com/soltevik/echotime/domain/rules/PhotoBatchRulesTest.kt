/*
 * Checks PhotoBatchBudget, PhotoBatchSelectionRules, PhotoBatchResultRules and BlackImageRules.
 * The budget splits a batch between free quota and paid points, and its derived properties and
 * canStart are read directly. The other checks are pure calls: choosing unnoted photos, ordering
 * results and judging pixel arrays.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.PhotoItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the batch notes and the black-photo search rest on: funding, selection, order, pixels. */
class PhotoBatchRulesTest {
    /**
     * Only the key and the note vary, and the three timestamp positions after the file name are
     * null.
     */
    private fun photo(key: String, note: String = "") =
        PhotoItem(key, "external", 1, "content://media/$key", "$key.jpg", null, null, null, size = 1, mimeType = "image/jpeg", bucketId = "b", bucketName = "B", noteText = note)

    @Test
    fun theQuotaCoversTheFirstPhotosAndPointsPayForTheRest() {
        // 5 photos with 3 free leave 2 that cost 2 points each, 4 in all. Against 3 available, 1
        // point is missing.
        val budget = PhotoBatchBudget(count = 5, remainingQuota = 3, pointsPerImage = 2, availablePoints = 3)
        assertEquals(3, budget.quotaOnlyCount)
        assertEquals(4, budget.pointsNeeded)
        assertEquals(1, budget.missingPoints)
        assertFalse(budget.canFundAll)
        // The quota part alone starts without points; one photo more needs them.
        assertTrue(budget.canStart(3, 0))
        assertFalse(budget.canStart(4, 0))
        // With 4 photos one needs 2 points, so a limit of 0 refuses and 2 allows.
        assertTrue(budget.canStart(4, 2))
    }

    @Test
    fun aStartOutsideTheSelectionOrWithANegativeLimitIsRefused() {
        val budget = PhotoBatchBudget(count = 2, remainingQuota = 10, pointsPerImage = 2, availablePoints = 0)
        assertTrue(budget.canFundAll)
        // Zero photos, more than the 2 in the selection, or a negative limit are each refused.
        assertFalse(budget.canStart(0, 0))
        assertFalse(budget.canStart(3, 100))
        assertFalse(budget.canStart(1, -1))
    }

    @Test
    fun anUnknownBalanceFundsNothingThatNeedsPointsAndANegativeQuotaCountsAsNone() {
        // The negative quota counts as 0, so both photos cost 5 points, 10 in all. The unknown
        // balance leaves missingPoints null.
        val unknown = PhotoBatchBudget(count = 2, remainingQuota = -4, pointsPerImage = 5, availablePoints = null)
        assertEquals(0, unknown.quotaOnlyCount)
        assertEquals(10, unknown.pointsNeeded)
        assertNull(unknown.missingPoints)
        // Even a limit of 100 cannot start a paid photo while the balance is unknown.
        assertFalse(unknown.canStart(1, 100))
        // Free photos start even with the balance unknown.
        assertTrue(PhotoBatchBudget(count = 2, remainingQuota = 2, pointsPerImage = 5, availablePoints = null).canFundAll)
    }

    @Test
    fun unnotedKeepsTheFirstCopyOfAKeyAndCountsBlankNotesAsNone() {
        // The second "a" is dropped because the first copy has a note. The blank-noted "b" counts
        // as unnoted, and its later noted copy is dropped.
        val photos = listOf(photo("a", "备注"), photo("a"), photo("b", "  "), photo("c"), photo("b", "后来的备注"))
        assertEquals(listOf("b", "c"), PhotoBatchSelectionRules.unnoted(photos).map { it.photoKey })
    }

    @Test
    fun prioritizedResultsComeFirstAndEachGroupKeepsItsOrder() {
        // The prioritized d and b (x is absent) come first in list order as 1 and 3, then a and c
        // as 0 and 2.
        assertEquals(listOf(1, 3, 0, 2), PhotoBatchResultRules.displayIndices(listOf("a", "b", "c", "d"), setOf("d", "b", "x")))
        // Only failed, ready and conflict need attention.
        assertEquals(listOf("failed", "ready", "conflict"), listOf("saved", "failed", "ready", "conflict", "skipped", "waiting").filter(PhotoBatchResultRules::needsAttention))
    }

    @Test
    fun onlyAnOpaqueNearlyUniformDarkImageIsACandidate() {
        val black = 0xFF000000.toInt()
        // 64 black pixels is the smallest array that can be judged.
        assertTrue(BlackImageRules.isCandidate(IntArray(64) { black }))
        // Too few pixels to judge.
        assertFalse(BlackImageRules.isCandidate(IntArray(63) { black }))
        // One bright pixel, or one that is not opaque, rules the image out.
        assertFalse(BlackImageRules.isCandidate(IntArray(1000) { if (it == 500) 0xFF303030.toInt() else black }))
        assertFalse(BlackImageRules.isCandidate(IntArray(1000) { if (it == 500) 0x80000000.toInt() else black }))
        // Dim grey (luma 20) is allowed in up to half a percent of the pixels.
        val grey = 0xFF141414.toInt()
        // 5 grey pixels in 1000 is exactly 0.5% and passes, while 6 is 0.6% and fails.
        assertTrue(BlackImageRules.isCandidate(IntArray(1000) { if (it < 5) grey else black }))
        assertFalse(BlackImageRules.isCandidate(IntArray(1000) { if (it < 6) grey else black }))
    }
}
