/*
 * Four gallery sort orders that can be stepped through with next in declaration order, wrapping
 * from NameDescending back to CreatedOldestFirst, each with its own display text.
 */
package com.soltevik.echotime.domain.model

enum class GallerySortOrder {
    CreatedOldestFirst,
    CreatedNewestFirst,
    NameAscending,
    NameDescending,
    ;

    fun next(): GallerySortOrder {
        return when (this) {
            CreatedOldestFirst -> CreatedNewestFirst
            CreatedNewestFirst -> NameAscending
            NameAscending -> NameDescending
            NameDescending -> CreatedOldestFirst
        }
    }

    fun displayText(): String {
        return when (this) {
            CreatedOldestFirst -> "创建时间旧到新"
            CreatedNewestFirst -> "创建时间新到旧"
            NameAscending -> "名称A到Z"
            NameDescending -> "名称Z到A"
        }
    }

    companion object {
        fun fromStored(value: String?): GallerySortOrder {
            // Matches the enum constant name, not the display text; null or unknown values give
            // CreatedOldestFirst.
            return entries.firstOrNull { it.name == value } ?: CreatedOldestFirst
        }
    }
}
