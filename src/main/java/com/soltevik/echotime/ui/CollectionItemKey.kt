/*
 * Derives each list key from the item's position and the item stored there.
 */
package com.soltevik.echotime.ui

class CollectionItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
