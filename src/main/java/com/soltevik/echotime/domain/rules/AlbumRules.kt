/*
 * Pure rules for album membership and its user-facing text. The functions hold no state and return
 * new sets, lists or strings; callers pass in current memberships and apply the results
 * themselves. targetDuplicateCount produces the count that the two duplicate messages take, and
 * crossAlbumMemberships produces the input for crossAlbumConfirmMessage.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.AlbumWithCount
import com.soltevik.echotime.domain.model.GallerySortOrder
import java.text.Collator
import java.util.Locale

object AlbumRules {
    /**
     * moveToAlbum fills only the four sets, so deleteRealFiles and keepNotes keep their defaults
     * there.
     */
    data class MoveResult(
        val source: Set<String>,
        val target: Set<String>,
        val moved: Set<String> = emptySet(),
        val skippedExistingInTarget: Set<String> = emptySet(),
        val deleteRealFiles: Boolean = false,
        val keepNotes: Boolean = true
    )

    data class CrossAlbumMembership(
        val photoKey: String,
        val albumNames: List<String>
    )

    fun addToAlbum(existing: Set<String>, requested: List<String>): Set<String> = existing + requested.toSet()

    fun removeFromCurrentAlbum(currentRelations: Set<String>, requested: Set<String>): Set<String> = currentRelations - requested

    /**
     * Keys already in the target are skipped and stay in the source. For example, source {a,b},
     * target {b} and requested {a,b} give moved {a}, skipped {b}, source {b} and target {a,b}.
     */
    fun moveToAlbum(source: Set<String>, target: Set<String>, requested: Set<String>): MoveResult {
        val skipped = requested.intersect(target)
        val moved = requested - skipped
        return MoveResult(source = source - moved, target = target + moved, moved = moved, skippedExistingInTarget = skipped)
    }

    fun selectionDescription(albumName: String, photoCount: Int): String = "${albumName.trim()}，${photoCount}张图片。双击选择。"

    /**
     * The suffix starts at 1 and is zero-padded to at least three digits, so "Trip" with an
     * existing "Trip001" returns "Trip002". Existing names are trimmed before the check. A blank
     * request returns an empty string.
     */
    fun suggestDuplicateName(requestedName: String, existingNames: Set<String>): String {
        val base = requestedName.trim()
        if (base.isBlank()) return ""
        val existing = existingNames.map { it.trim() }.toSet()
        var index = 1
        while (true) {
            val candidate = base + index.toString().padStart(3, '0')
            if (candidate !in existing) return candidate
            index += 1
        }
    }

    fun duplicateNameConfirmMessage(requestedName: String, suggestedName: String): String {
        return "已存在名为“${requestedName.trim()}”的图集。\n是否自动创建为“${suggestedName.trim()}”？"
    }

    fun targetDuplicateCount(requestedPhotoKeys: List<String>, targetPhotoKeys: Set<String>): Int {
        // distinct makes a key repeated in the request count only once.
        return requestedPhotoKeys.distinct().count { it in targetPhotoKeys }
    }

    fun targetDuplicateSkipMessage(duplicateCount: Int): String {
        return "共有${duplicateCount}张图片已存在，将自动跳过。"
    }

    fun moveDuplicateMessage(duplicateCount: Int): String {
        // A count of 0 or 1 gets the single-photo cancel text.
        return if (duplicateCount <= 1) {
            "目标图集已存在这张图片，已取消移动。"
        } else {
            "目标图集已有${duplicateCount}张重复图片，已自动跳过这些图片。"
        }
    }

    fun sortGalleries(albums: List<AlbumWithCount>, sortOrder: GallerySortOrder): List<AlbumWithCount> {
        // The collator orders names by Chinese-locale rules. Equal names fall back to albumId, so
        // the order is deterministic.
        val collator = Collator.getInstance(Locale.CHINA)
        val byName = Comparator<AlbumWithCount> { left, right ->
            val nameCompare = collator.compare(left.album.albumName.trim(), right.album.albumName.trim())
            if (nameCompare != 0) nameCompare else left.album.albumId.compareTo(right.album.albumId)
        }
        val byCreatedOldest = compareBy<AlbumWithCount> { it.album.createdAt }.thenBy { it.album.albumId }
        // Reversing the whole comparator also reverses the albumId tie-break.
        val byCreatedNewest = byCreatedOldest.reversed()
        return when (sortOrder) {
            GallerySortOrder.CreatedOldestFirst -> albums.sortedWith(byCreatedOldest)
            GallerySortOrder.CreatedNewestFirst -> albums.sortedWith(byCreatedNewest)
            GallerySortOrder.NameAscending -> albums.sortedWith(byName)
            GallerySortOrder.NameDescending -> albums.sortedWith(byName.reversed())
        }
    }

    fun crossAlbumMemberships(
        requestedPhotoKeys: List<String>,
        targetAlbumId: Long,
        albumPhotoKeys: Map<Long, Set<String>>,
        albumNames: Map<Long, String>
    ): List<CrossAlbumMembership> {
        // The target album is excluded. Albums without a non-blank name are dropped, and a key
        // with no named other album yields no entry. Name order follows the iteration order of
        // albumPhotoKeys.
        return requestedPhotoKeys.distinct().mapNotNull { photoKey ->
            val names = albumPhotoKeys
                .filter { (albumId, keys) -> albumId != targetAlbumId && photoKey in keys }
                .mapNotNull { (albumId, _) -> albumNames[albumId]?.trim()?.takeIf { it.isNotBlank() } }
                .distinct()
            if (names.isEmpty()) null else CrossAlbumMembership(photoKey, names)
        }
    }

    fun crossAlbumConfirmMessage(memberships: List<CrossAlbumMembership>, targetAlbumName: String): String {
        val trimmedTarget = targetAlbumName.trim()
        val target = if (trimmedTarget.isBlank()) "目标图集" else "“$trimmedTarget”"
        // One membership lists that photo's albums directly; more than one switches to the grouped
        // summary.
        if (memberships.size == 1) {
            val names = memberships.first().albumNames.cleanNameList()
            return "这张图片已属于图集：$names。\n继续添加到${target}后，同一张图片会同时出现在多个图集里，备注会保持同步。是否继续添加？"
        }
        val summary = groupedAlbumMembershipSummary(memberships)
        return "已选图片中有${memberships.size}张已属于其他图集：$summary。\n继续添加到${target}后，同一张图片会同时出现在多个图集里，备注会保持同步。是否继续添加？"
    }

    /**
     * Photos with the same cleaned name list share a group. For example, two photos in A and B and
     * one photo in C give "2张属于 A、B；1张属于 C".
     */
    private fun groupedAlbumMembershipSummary(memberships: List<CrossAlbumMembership>): String {
        return memberships
            .groupBy { it.albumNames.cleanNameList() }
            .entries
            .joinToString("；") { (names, items) -> "${items.size}张属于 $names" }
    }

    /**
     * Trims each name, drops blanks and repeats, then joins the rest with "、".
     */
    private fun List<String>.cleanNameList(): String = map { it.trim() }.filter { it.isNotBlank() }.distinct().joinToString("、")
}
