/*
 * Turns a key function of index and item into one that takes only an index.
 */
package com.soltevik.echotime.ui

private class ItemsIndexedKeyFunction<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Looks up the item at the given index, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
