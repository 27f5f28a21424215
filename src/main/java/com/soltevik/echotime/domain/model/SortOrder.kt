/*
 * Two date sort directions that swap through next() and are restored from a stored name.
 */
package com.soltevik.echotime.domain.model

enum class SortOrder {
    NewestFirst,
    OldestFirst;

    fun next(): SortOrder = when (this) {
        NewestFirst -> OldestFirst
        OldestFirst -> NewestFirst
    }

    fun displayText(): String = when (this) {
        NewestFirst -> "日期新到旧"
        OldestFirst -> "日期旧到新"
    }

    companion object {
        /**
         * A null or unmatched name, such as "Oldest", falls back to NewestFirst.
         */
        fun fromStored(value: String?): SortOrder = entries.firstOrNull { it.name == value } ?: NewestFirst
    }
}
