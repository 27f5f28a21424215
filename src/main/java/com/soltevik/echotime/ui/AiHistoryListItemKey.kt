/*
 * Yields each index's list key as key(index, items[index]).
 */
package com.soltevik.echotime.ui

class AiHistoryListItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
