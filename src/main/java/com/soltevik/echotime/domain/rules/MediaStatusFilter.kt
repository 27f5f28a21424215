/*
 * Checks a note and a grouped flag against two status filters and builds display labels for those
 * filters, where "empty" and "saved" select a state and any other status applies no filter.
 */
package com.soltevik.echotime.domain.rules

object MediaStatusFilter {

    fun matches(
        note: String,
        grouped: Boolean,
        noteStatus: String,
        groupStatus: String
    ): Boolean {
        // A note of only whitespace counts as empty, so "  " passes "empty".
        val noteMatched = when (noteStatus) {
            "empty" -> note.isBlank()
            "saved" -> note.isNotBlank()
            else -> true
        }
        val groupMatched = when (groupStatus) {
            "empty" -> !grouped
            "saved" -> grouped
            else -> true
        }
        return noteMatched && groupMatched
    }

    fun labels(
        noteStatus: String,
        groupStatus: String,
        video: Boolean = false
    ): List<String> = buildList {
        when (noteStatus) {
            "empty" -> add("未备注")
            "saved" -> add("已备注")
        }
        val groupLabel = if (video) "影集" else "图集"
        // A status other than "empty" or "saved" adds no label, so the list can be empty.
        when (groupStatus) {
            "empty" -> add("未加入$groupLabel")
            "saved" -> add("已加入$groupLabel")
        }
    }
}
