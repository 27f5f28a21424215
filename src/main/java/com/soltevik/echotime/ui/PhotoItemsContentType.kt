package com.soltevik.echotime.ui

/**
 * Index-only content-type lookup for the photo list.
 */
class PhotoItemsContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? =
        items[index]?.let { null }
}
