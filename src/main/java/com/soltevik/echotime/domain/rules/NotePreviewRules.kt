/*
 * Both functions return the trimmed note, or the same placeholder when it is blank, so the shown
 * text and the accessibility text stay identical.
 */
package com.soltevik.echotime.domain.rules

object NotePreviewRules {
    fun displayText(noteText: String): String {
        return noteText.trim().ifBlank { "暂无备注" }
    }

    fun accessibilityText(noteText: String): String {
        return noteText.trim().ifBlank { "暂无备注" }
    }
}
