/*
 * Matches a trimmed keyword anywhere in a trimmed note, ignoring case.
 */
package com.soltevik.echotime.domain.rules

object NoteFilterRules {
    fun matchesKeyword(noteText: String, keyword: String): Boolean {
        val normalizedKeyword = keyword.trim()
        // A blank keyword matches nothing rather than everything.
        if (normalizedKeyword.isBlank()) return false
        return noteText.trim().contains(normalizedKeyword, ignoreCase = true)
    }
}
