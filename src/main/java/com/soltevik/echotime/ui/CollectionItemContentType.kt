package com.soltevik.echotime.ui

/**
 * Every row shares one null content type, so any row's layout can be reused.
 */
class CollectionItemContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the item is still looked up so an invalid index fails
        items[index]
        return null
    }
}
