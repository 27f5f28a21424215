/*
 * Computes a lazy-list key from an index and its item.
 */
package com.soltevik.echotime.ui

internal class HistoryItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
