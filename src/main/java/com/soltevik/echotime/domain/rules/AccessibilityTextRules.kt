/*
 * Turns visible labels into spoken descriptions and announcements; most functions only trim
 * whitespace, while buttonDescription can join a cleaned detail.
 */
package com.soltevik.echotime.domain.rules

object AccessibilityTextRules {
    fun tabDescription(label: String): String =
        label.trim()

    fun topTabPageAnnouncement(labels: List<String>, selectedIndex: Int): String? =
        labels.getOrNull(selectedIndex)?.trim()?.takeIf { it.isNotEmpty() }

    fun buttonDescription(label: String, detail: String? = null, includeLabel: Boolean = true): String {
        val title = label.trim()
        // Trailing sentence punctuation is dropped from the detail before joining.
        val d = detail?.trim()?.trimEnd('。', '.', '，', ',') ?: ""
        if (d.isEmpty()) return title
        // Example: label " Save " with detail "done." gives "Save，done" with a full-width comma;
        // with includeLabel false, only "done" is returned.
        return if (includeLabel) "$title，$d" else d
    }

    fun switchDescription(label: String): String =
        label.trim()

    fun conciseActionDescription(label: String): String =
        label.trim()

    fun settingCategoryDescription(label: String, detail: String): String =
        label.trim()
}
