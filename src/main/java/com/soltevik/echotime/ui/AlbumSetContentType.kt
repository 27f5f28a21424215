package com.soltevik.echotime.ui

class AlbumSetContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // All items share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Read only so an out-of-range index throws, like AlbumSetItemKey.
        items[index]
        return null
    }
}
