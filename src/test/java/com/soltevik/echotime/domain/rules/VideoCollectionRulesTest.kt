/*
 * Tests VideoCollectionRules directly: the name suggested when a collection name is taken, the
 * warnings for videos already in other collections or in the target, the result of moving videos
 * between collections, and the sort of the collection list. Names are compared trimmed throughout,
 * so padded and plain forms of a name count as the same.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.GallerySortOrder
import com.soltevik.echotime.domain.model.VideoCollection
import com.soltevik.echotime.domain.model.VideoCollectionWithCount
import org.junit.Assert.assertEquals
import org.junit.Test

class VideoCollectionRulesTest {
    @Test
    fun aTakenNameGetsTheFirstFreeCounterAndABlankNameNone() {
        // The counter has three digits and is added to the trimmed name.
        assertEquals("旅行001", VideoCollectionRules.suggestDuplicateName(" 旅行 ", setOf("旅行")))
        // Existing names count trimmed; a taken counter is skipped.
        assertEquals("旅行003", VideoCollectionRules.suggestDuplicateName("旅行", setOf("旅行", " 旅行001", "旅行002 ")))
        // A blank name gets an empty suggestion.
        assertEquals("", VideoCollectionRules.suggestDuplicateName("  ", setOf("旅行")))
        // Both names are trimmed in the message.
        assertEquals(
            "已存在名为“旅行”的影集。\n是否自动创建为“旅行001”？",
            VideoCollectionRules.duplicateNameConfirmMessage(" 旅行 ", "旅行001 "),
        )
    }

    @Test
    fun crossCollectionMembershipsIgnoreTheTargetAndUnnamedCollectionsAndGroupTheMessage() {
        // Collection 4 holds a video but has no name entry, and collection 3's name is blank.
        val collections = mapOf(1L to setOf("a", "b"), 2L to setOf("a", "b", "c"), 3L to setOf("c"), 4L to setOf("b"))
        val names = mapOf(1L to " 家人 ", 2L to "目标", 3L to "  ")
        // a is asked twice but reported once, and results follow first appearance. b's membership
        // in collection 4 adds no name.
        val memberships = VideoCollectionRules.crossCollectionMemberships(listOf("a", "b", "a", "c", "d"), 2L, collections, names)
        // c is only in the target and in a collection without a name, d in none: neither is reported.
        assertEquals(
            listOf(
                VideoCollectionRules.CrossCollectionMembership("a", listOf("家人")),
                VideoCollectionRules.CrossCollectionMembership("b", listOf("家人")),
            ),
            memberships,
        )
        // Videos with the same list of collection names are counted together, and the trimmed
        // target name is quoted.
        assertEquals(
            "已选视频中有2个已属于其他影集：2个属于 家人。\n继续添加到“目标”后，同一个视频会同时出现在多个影集里，备注会保持同步。是否继续添加？",
            VideoCollectionRules.crossCollectionConfirmMessage(memberships, " 目标 "),
        )
        // One video uses the single-video wording, and a blank target name gives the generic
        // target wording without quotes.
        assertEquals(
            "这个视频已属于影集：家人。\n继续添加到目标影集后，同一个视频会同时出现在多个影集里，备注会保持同步。是否继续添加？",
            VideoCollectionRules.crossCollectionConfirmMessage(memberships.take(1), " "),
        )
        val mixed = listOf(
            VideoCollectionRules.CrossCollectionMembership("a", listOf("家人")),
            VideoCollectionRules.CrossCollectionMembership("b", listOf(" 家人", "旅行", "家人")),
        )
        assertEquals(
            "已选视频中有2个已属于其他影集：1个属于 家人；1个属于 家人、旅行。\n继续添加到“目标”后，同一个视频会同时出现在多个影集里，备注会保持同步。是否继续添加？",
            VideoCollectionRules.crossCollectionConfirmMessage(mixed, "目标"),
        )
    }

    @Test
    fun videosAlreadyInTheTargetAreCountedOnceSkippedAndNotMoved() {
        // a counts once though asked twice, and with c that makes 2.
        assertEquals(2, VideoCollectionRules.targetDuplicateCount(listOf("a", "a", "b", "c"), setOf("a", "c")))
        assertEquals("共有2个视频已存在，将自动跳过。", VideoCollectionRules.targetDuplicateSkipMessage(2))
        // b is already in the target, so it is skipped and stays in the source. Only a leaves the
        // source and joins the target.
        val result = VideoCollectionRules.moveToCollection(source = setOf("a", "b"), target = setOf("b"), requested = setOf("a", "b"))
        assertEquals(setOf("a"), result.moved)
        assertEquals(setOf("b"), result.skippedExistingInTarget)
        assertEquals(setOf("b"), result.source)
        assertEquals(setOf("a", "b"), result.target)
        // A count of one has its own wording.
        assertEquals("目标影集已存在这个视频，已取消移动。", VideoCollectionRules.moveDuplicateMessage(1))
        assertEquals("目标影集已有3个重复视频，已自动跳过这些视频。", VideoCollectionRules.moveDuplicateMessage(3))
        assertEquals("旅行，3个视频。双击选择。", VideoCollectionRules.selectionDescription(" 旅行 ", 3))
    }

    @Test
    fun collectionsSortByCreationOrNameWithTheIdBreakingTies() {
        // createdAt fills both timestamps and the count is zero, so only id, name and creation
        // time matter here.
        fun collection(id: Long, name: String, createdAt: Long) =
            VideoCollectionWithCount(VideoCollection(id, name, createdAt, createdAt), 0)
        // The creation times are 5, 30, 20 and 10, so oldest first the ids run 1, 4, 3, 2.
        val collections = listOf(collection(1, "b", 5), collection(2, "a", 30), collection(3, " a ", 20), collection(4, "c", 10))
        fun order(sortOrder: GallerySortOrder) =
            VideoCollectionRules.sortCollections(collections, sortOrder).map { it.collection.collectionId }
        assertEquals(listOf(1L, 4L, 3L, 2L), order(GallerySortOrder.CreatedOldestFirst))
        assertEquals(listOf(2L, 3L, 4L, 1L), order(GallerySortOrder.CreatedNewestFirst))
        // " a " and "a" are the same name once trimmed: the lower id comes first.
        assertEquals(listOf(2L, 3L, 1L, 4L), order(GallerySortOrder.NameAscending))
        // Descending reverses the whole comparison, tie-break included, so id 3 comes before id 2.
        assertEquals(listOf(4L, 1L, 3L, 2L), order(GallerySortOrder.NameDescending))
    }
}
