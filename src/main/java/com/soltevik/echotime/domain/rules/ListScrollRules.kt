/*
 * Clamps a saved scroll index into the list, so 7 with 5 items gives 4, and returns null for an
 * empty list.
 */
package com.soltevik.echotime.domain.rules

object ListScrollRules {
    fun restoreIndex(firstVisibleIndex: Int, itemCount: Int): Int? {
        if (itemCount <= 0) return null
        return firstVisibleIndex.coerceIn(0, itemCount - 1)
    }
}
