/*
 * Pure helpers that compute new collection membership sets, suggested names, sort orders and the
 * Chinese prompt text for a video gallery, without storing or mutating anything. Callers pass in
 * the current key sets and persist the returned sets themselves. moveToCollection reports which
 * keys were skipped because the target already held them. The duplicate and cross-collection
 * helpers produce the counts and memberships that the message builders turn into confirmation
 * text.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.GallerySortOrder
import com.soltevik.echotime.domain.model.VideoCollectionWithCount
import java.text.Collator
import java.util.Locale

object VideoCollectionRules {
    fun addToCollection(
        existing: Set<String>,
        requested: List<String>
    ): Set<String> = existing + requested.toSet()

    fun removeFromCurrentCollection(
        currentRelations: Set<String>,
        requested: Set<String>
    ): Set<String> = currentRelations - requested

    fun moveToCollection(
        source: Set<String>,
        target: Set<String>,
        requested: Set<String>
    ): MoveResult {
        // Keys already in the target are not moved, so they stay in the source. For example,
        // source {a,b}, target {b} and requested {a,b} give moved {a}, source {b} and target
        // {a,b}.
        val skipped = requested intersect target
        val moved = requested - skipped
        return MoveResult(
            source = source - moved,
            target = target + moved,
            moved = moved,
            skippedExistingInTarget = skipped
        )
    }

    fun selectionDescription(collectionName: String, videoCount: Int): String =
        "${collectionName.trim()}，${videoCount}个视频。双击选择。"

    fun suggestDuplicateName(
        requestedName: String,
        existingNames: Set<String>
    ): String {
        val baseName = requestedName.trim()
        // A blank base name returns an empty string here, before the loop can build a name.
        if (baseName.isBlank()) return ""
        val normalizedNames = existingNames.map { it.trim() }.toSet()
        // Numbering starts at 1 with three-digit zero padding and is checked against trimmed
        // existing names. "Trip" with "Trip001" taken yields "Trip002". Past 999 the suffix simply
        // grows to four digits. The loop ends because the set of existing names is finite.
        var candidateNumber = 1
        while (true) {
            val candidate = "${baseName}${candidateNumber.toString().padStart(3, '0')}"
            if (candidate !in normalizedNames) return candidate
            candidateNumber++
        }
    }

    fun duplicateNameConfirmMessage(
        requestedName: String,
        suggestedName: String
    ): String =
        "已存在名为“${requestedName.trim()}”的影集。\n是否自动创建为“${suggestedName.trim()}”？"

    fun targetDuplicateCount(
        requestedVideoKeys: List<String>,
        targetVideoKeys: Set<String>
    ): Int = requestedVideoKeys.distinct().count { it in targetVideoKeys }

    fun targetDuplicateSkipMessage(duplicateCount: Int): String =
        "共有${duplicateCount}个视频已存在，将自动跳过。"

    fun moveDuplicateMessage(duplicateCount: Int): String =
        if (duplicateCount <= 1) {
            "目标影集已存在这个视频，已取消移动。"
        } else {
            "目标影集已有${duplicateCount}个重复视频，已自动跳过这些视频。"
        }

    fun sortCollections(
        collections: List<VideoCollectionWithCount>,
        sortOrder: GallerySortOrder
    ): List<VideoCollectionWithCount> {
        // The Chinese-locale collator orders names by that locale's rules rather than by raw code
        // points.
        val collator = Collator.getInstance(Locale.CHINA)
        val byName = Comparator<VideoCollectionWithCount> { left, right ->
            val nameOrder = collator.compare(
                left.collection.collectionName.trim(),
                right.collection.collectionName.trim()
            )
            if (nameOrder != 0) {
                nameOrder
            } else {
                // Equal trimmed names are ordered by id, so the sort result does not depend on
                // input order.
                left.collection.collectionId.compareTo(right.collection.collectionId)
            }
        }
        val byCreatedTime = compareBy<VideoCollectionWithCount> {
            it.collection.createdAt
        }.thenBy { it.collection.collectionId }
        return when (sortOrder) {
            GallerySortOrder.CreatedOldestFirst -> collections.sortedWith(byCreatedTime)
            // The reversal also flips the id tiebreak, so collections with equal timestamps come
            // out with the higher id first.
            GallerySortOrder.CreatedNewestFirst -> collections.sortedWith(byCreatedTime.reversed())
            GallerySortOrder.NameAscending -> collections.sortedWith(byName)
            GallerySortOrder.NameDescending -> collections.sortedWith(byName.reversed())
        }
    }

    /**
     * moveToCollection fills only the first four fields, so deleteRealFiles and keepNotes keep
     * their defaults there.
     */
    data class MoveResult(
        val source: Set<String>,
        val target: Set<String>,
        val moved: Set<String> = emptySet(),
        val skippedExistingInTarget: Set<String> = emptySet(),
        val deleteRealFiles: Boolean = false,
        val keepNotes: Boolean = true
    )

    data class CrossCollectionMembership(
        val videoKey: String,
        val collectionNames: List<String>
    )

    fun crossCollectionMemberships(
        requestedVideoKeys: List<String>,
        targetCollectionId: Long,
        collectionVideoKeys: Map<Long, Set<String>>,
        collectionNames: Map<Long, String>
    ): List<CrossCollectionMembership> =
        requestedVideoKeys.distinct().mapNotNull { videoKey ->
            val names = collectionVideoKeys
                .filterKeys { it != targetCollectionId }
                .filterValues { videoKey in it }
                .keys
                .mapNotNull { collectionNames[it]?.trim()?.takeIf(String::isNotBlank) }
                .distinct()
            if (names.isEmpty()) null else CrossCollectionMembership(videoKey, names)
        }

    fun crossCollectionConfirmMessage(
        memberships: List<CrossCollectionMembership>,
        targetCollectionName: String
    ): String {
        // A blank name falls back to the unquoted generic label
        val targetName = targetCollectionName.trim().let { if (it.isBlank()) "目标影集" else "“$it”" }
        // A single conflicting video lists its collections directly, while several videos are
        // summarised by group.
        if (memberships.size == 1) {
            return "这个视频已属于影集：${cleanNameList(memberships.first().collectionNames)}。\n" +
                "继续添加到${targetName}后，同一个视频会同时出现在多个影集里，备注会保持同步。是否继续添加？"
        }
        val conflictSummary = groupedCollectionMembershipSummary(memberships)
        return "已选视频中有${memberships.size}个已属于其他影集：$conflictSummary。\n" +
            "继续添加到${targetName}后，同一个视频会同时出现在多个影集里，备注会保持同步。是否继续添加？"
    }

    private fun groupedCollectionMembershipSummary(
        memberships: List<CrossCollectionMembership>
    ): String =
        memberships.groupingBy { cleanNameList(it.collectionNames) }
            .eachCount()
            .entries
            .joinToString("；") { (collectionNames, count) ->
                "${count}个属于 $collectionNames"
            }

    /**
     * Trimming before distinct() stops names that differ only in surrounding spaces from being
     * listed twice.
     */
    private fun cleanNameList(names: List<String>): String =
        names.map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("、")
}
