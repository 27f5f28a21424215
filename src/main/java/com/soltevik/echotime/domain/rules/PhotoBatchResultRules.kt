/*
 * Arranges per-item batch states for display: which states need attention, an order that puts
 * prioritized keys first, and a summary of counts.
 */
package com.soltevik.echotime.domain.rules

object PhotoBatchResultRules {
    fun needsAttention(state: String) = state in setOf("failed", "ready", "conflict")

    fun displayIndices(keys: List<String>, prioritized: Set<String>): List<Int> =
        keys.indices.filter { keys[it] in prioritized } + keys.indices.filter { keys[it] !in prioritized }

    fun summary(states: List<String>, includeStatus: Boolean = true): String {
        val parts = buildList {
            if (includeStatus) add("")
            // The saved count is always included, even at zero. The failed, ready-or-conflict and
            // skipped counts appear only when above zero.
            add("${states.count { it == "saved" }}")
            states.count { it == "failed" }.takeIf { it > 0 }?.let { add("$it") }
            states.count { it in setOf("ready", "conflict") }.takeIf { it > 0 }?.let { add("$it") }
            states.count { it == "skipped" }.takeIf { it > 0 }?.let { add("$it") }
        }
        return parts.joinToString("")
    }
}
