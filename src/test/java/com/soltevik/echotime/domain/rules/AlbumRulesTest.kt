/*
 * Checks the AlbumRules that run when photos are added to or moved between albums. It covers
 * finding a free name for a duplicate, finding which photos already belong to other named albums
 * and counting those already in the target. It also checks the confirmation messages built from
 * those results. Every check is a pure call on sets, maps and strings.
 */
package com.soltevik.echotime.domain.rules

import org.junit.Assert.assertEquals
import org.junit.Test

class AlbumRulesTest {
    @Test
    fun aTakenNameGetsTheFirstFreeCounterAndABlankNameNone() {
        // " Trip " is trimmed, and since "Trip" is taken the counter starts at 001, padded to
        // three digits.
        assertEquals("Trip001", AlbumRules.suggestDuplicateName(" Trip ", setOf("Trip")))
        // Existing names count trimmed; a taken counter is skipped.
        assertEquals("Trip003", AlbumRules.suggestDuplicateName("Trip", setOf("Trip", " Trip001", "Trip002 ")))
        // A blank name gets no counter and yields an empty string.
        assertEquals("", AlbumRules.suggestDuplicateName("  ", setOf("Trip")))
        // Both names appear trimmed in the message.
        assertEquals(
            "已存在名为“Trip”的图集。\n是否自动创建为“Trip001”？",
            AlbumRules.duplicateNameConfirmMessage(" Trip ", "Trip001 "),
        )
    }

    @Test
    fun crossAlbumMembershipsIgnoreTheTargetAndUnnamedAlbumsAndGroupTheMessage() {
        val albums = mapOf(1L to setOf("a", "b"), 2L to setOf("a", "b", "c"), 3L to setOf("c"), 4L to setOf("b"))
        val names = mapOf(1L to " 家人 ", 2L to "目标", 3L to "  ")
        // "a" is requested twice but reported once, in first-seen order. Album 2 is the target and
        // album 4 has no name entry, so b is listed only under album 1's trimmed name.
        val memberships = AlbumRules.crossAlbumMemberships(listOf("a", "b", "a", "c", "d"), 2L, albums, names)
        // c is only in the target and in an album without a name, d in none: neither is reported.
        assertEquals(
            listOf(AlbumRules.CrossAlbumMembership("a", listOf("家人")), AlbumRules.CrossAlbumMembership("b", listOf("家人"))),
            memberships,
        )
        // Photos in the same album are grouped into one counted clause, and the target name is
        // trimmed.
        assertEquals(
            "已选图片中有2张已属于其他图集：2张属于 家人。\n继续添加到“目标”后，同一张图片会同时出现在多个图集里，备注会保持同步。是否继续添加？",
            AlbumRules.crossAlbumConfirmMessage(memberships, " 目标 "),
        )
        // A single membership switches to the one-photo wording, and a blank target name is
        // replaced by a generic phrase.
        assertEquals(
            "这张图片已属于图集：家人。\n继续添加到目标图集后，同一张图片会同时出现在多个图集里，备注会保持同步。是否继续添加？",
            AlbumRules.crossAlbumConfirmMessage(memberships.take(1), " "),
        )
    }

    @Test
    fun photosAlreadyInTheTargetAreCountedOnceAndSkipped() {
        // "a" is requested twice but counts once, and "z" in the target was never requested.
        assertEquals(1, AlbumRules.targetDuplicateCount(listOf("a", "a", "b"), setOf("a", "z")))
        assertEquals("共有1张图片已存在，将自动跳过。", AlbumRules.targetDuplicateSkipMessage(1))
        // Only b is already in the target, so only a moves.
        val result = AlbumRules.moveToAlbum(source = setOf("a", "b"), target = setOf("b"), requested = setOf("a", "b"))
        assertEquals(setOf("a"), result.moved)
        assertEquals(setOf("b"), result.skippedExistingInTarget)
        // A skipped photo stays in the source.
        assertEquals(setOf("b"), result.source)
        assertEquals(setOf("a", "b"), result.target)
        // One duplicate means the single move is cancelled, while two or more use the skipped
        // wording.
        assertEquals("目标图集已存在这张图片，已取消移动。", AlbumRules.moveDuplicateMessage(1))
        assertEquals("目标图集已有2张重复图片，已自动跳过这些图片。", AlbumRules.moveDuplicateMessage(2))
    }
}
