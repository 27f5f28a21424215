/*
 * Pure helpers for the media detail pager that pick neighbour or fallback keys in an ordered key
 * list, decide when Remove applies and parse a collection id from a source id. They also build
 * spoken labels by joining an optional 1-based number with an optional trimmed note.
 */
package com.soltevik.echotime.domain.rules

object DetailNavigationRules {
    fun nextKey(keys: List<String>, currentKey: String): String? {
        val index = keys.indexOf(currentKey)
        // An unknown currentKey yields null rather than a neighbour, and getOrNull also yields
        // null at either end.
        return if (index < 0) null else keys.getOrNull(index + 1)
    }

    fun previousKey(keys: List<String>, currentKey: String): String? {
        val index = keys.indexOf(currentKey)
        return if (index < 0) null else keys.getOrNull(index - 1)
    }

    /**
     * keys must still contain the deleted key; the next key wins, else the previous one. Deleting
     * b in a,b,c gives c, and deleting c gives b; an unknown key gives the first key, or null when
     * the list is empty.
     */
    fun afterDeleteTargetKey(keys: List<String>, deletedKey: String): String? {
        val index = keys.indexOf(deletedKey)
        if (index < 0) return keys.firstOrNull()
        return keys.getOrNull(index + 1) ?: keys.getOrNull(index - 1)
    }

    fun afterRemoveTargetKey(keys: List<String>, removedKey: String): String? =
        afterDeleteTargetKey(keys = keys, deletedKey = removedKey)

    fun shouldResetCurrentKeyForRouteKeyChange(previousRouteKey: String, routeKey: String): Boolean =
        previousRouteKey != routeKey

    fun shouldShowPhotoRemoveAction(sourceKind: String, customSourceKind: String): Boolean =
        sourceKind == customSourceKind

    /**
     * With prefix col_ and source col_42 this gives 42; a missing prefix or a non-numeric rest
     * gives null, which also hides the video Remove action.
     */
    fun videoCollectionIdFromSource(sourceId: String, collectionPrefix: String): Long? =
        sourceId
            .takeIf { it.startsWith(collectionPrefix) }
            ?.removePrefix(collectionPrefix)
            ?.toLongOrNull()

    fun shouldShowVideoRemoveAction(sourceId: String, collectionPrefix: String): Boolean =
        videoCollectionIdFromSource(sourceId, collectionPrefix) != null

    fun photoAnnouncement(index: Int): String = "图片${index + 1}"

    fun photoAnnouncement(
        index: Int,
        noteText: String,
        announceNumber: Boolean,
        announceNote: Boolean,
    ): String = mediaAnnouncement(
        labelPrefix = "图片",
        index = index,
        noteText = noteText,
        announceNumber = announceNumber,
        announceNote = announceNote,
    )

    fun videoAnnouncement(index: Int): String = "视频${index + 1}"

    fun videoAnnouncement(
        index: Int,
        noteText: String,
        announceNumber: Boolean,
        announceNote: Boolean,
    ): String = mediaAnnouncement(
        labelPrefix = "视频",
        index = index,
        noteText = noteText,
        announceNumber = announceNumber,
        announceNote = announceNote,
    )

    private fun mediaAnnouncement(
        labelPrefix: String,
        index: Int,
        noteText: String,
        announceNumber: Boolean,
        announceNote: Boolean,
    ): String = buildList {
        // Index 0 with both flags and note " hi " yields the prefix followed by "1 hi"; a blank
        // note with both flags off gives an empty string.
        if (announceNumber) add("$labelPrefix${index + 1}")
        if (announceNote) {
            noteText.trim().takeIf { it.isNotEmpty() }?.let(::add)
        }
    }.joinToString(separator = " ")

    fun afterPassiveRefreshTargetKey(keys: List<String>, currentKey: String): String = currentKey
}
