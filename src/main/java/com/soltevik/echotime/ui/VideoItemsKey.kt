/*
 * Wraps an index-and-item key function so the list can call it with an index only.
 */
package com.soltevik.echotime.ui

class VideoItemsKey(
    private val key: (itemsIndex: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
