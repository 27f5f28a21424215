/*
 * Tests SharePackageRules as plain functions: how an archive name is cleaned or generated, and how
 * a taken name or repeated entry names get counters. It also checks when an archive is old enough
 * to clean and how byte counts become a percent.
 */
package com.soltevik.echotime.domain.rules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Package names, entry names, progress and the auto-clean age of SharePackageRules. */
class SharePackageRulesTest {
    @Test
    fun packageNamesAreCleanedAndABlankNameGetsTheMaterialAndTime() {
        // Slashes and colons become underscores, the name is trimmed, the trailing ? goes, and
        // .zip is added when missing.
        assertEquals("a_b.zip", SharePackageRules.packageFileName(" a/b.zip "))
        assertEquals("x_y.zip", SharePackageRules.packageFileName("x:y?"))
        // A name that is blank once .zip is removed is replaced by the video material label and a
        // 14-digit time.
        val generated = SharePackageRules.packageFileName("  .zip", 0L, SharePackageRules.PackageMaterialType.Video)
        assertTrue(generated, Regex("""听见时光分享-视频-\d{14}\.zip""").matches(generated))
    }

    @Test
    fun aTakenPackageNameGetsTheNextFreeCounter() {
        assertEquals("x.zip", SharePackageRules.nextAvailablePackageFileName("x.zip", setOf("y.zip")))
        // Counters start at 2, go before the extension and skip taken values, so the result is
        // x-3.zip.
        assertEquals("x-3.zip", SharePackageRules.nextAvailablePackageFileName("x.zip", setOf("x.zip", "x-2.zip")))
        // A name that is only .zip gets its counter at the end.
        assertEquals(".zip-2", SharePackageRules.nextAvailablePackageFileName(".zip", setOf(".zip")))
    }

    @Test
    fun entryNamesLoseTheirFoldersAndRepeatsGetCounters() {
        assertEquals(
            listOf("a.jpg", "a-2.jpg", "a-2-2.jpg", "b.mp4", "未命名素材"),
            SharePackageRules.uniqueEntryNames(listOf("a.jpg", "a.jpg", "a-2.jpg", "dir\\sub/b.mp4", " ")),
        )
        assertEquals(listOf("c", "c-2"), SharePackageRules.uniqueEntryNames(listOf("c", "c")))
    }

    @Test
    fun onlyArchivesOlderThanTheChosenAgeAreCleaned() {
        val oneDay = SharePackageRules.cleanupOptionFromStored("one_day")
        val now = 10L * 24 * 60 * 60 * 1000
        // Exactly one day old is kept, and one millisecond more is deleted, so the age must exceed
        // the option.
        assertFalse(SharePackageRules.shouldAutoDeleteArchive(oneDay, now, now - 24 * 60 * 60 * 1000L))
        assertTrue(SharePackageRules.shouldAutoDeleteArchive(oneDay, now, now - 24 * 60 * 60 * 1000L - 1))
        // The default option deletes nothing, even at ten days.
        assertFalse(SharePackageRules.shouldAutoDeleteArchive(SharePackageRules.defaultCleanupOption(), now, 0L))
    }

    @Test
    fun progressIsAPercentOfTheBytesWithinItsBounds() {
        // 512 of 2048 bytes is 25. Values past the total clamp to 100, negatives clamp to 0, and a
        // zero total gives no percent.
        assertEquals(25, SharePackageRules.progressPercent(512, 2048))
        assertEquals(100, SharePackageRules.progressPercent(4096, 2048))
        assertEquals(0, SharePackageRules.progressPercent(-1, 2048))
        assertNull(SharePackageRules.progressPercent(10, 0))
    }
}
