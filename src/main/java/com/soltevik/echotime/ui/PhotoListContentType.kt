package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.PhotoItem

/**
 * Content-type provider for the photo list; an out-of-range index still throws from the list read.
 */
internal class PhotoListContentType(
    private val items: List<PhotoItem>,
) : Function1<@ParameterName(name = "index") Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // The item is only read; every row shares the same (null) content type.
        items[index]
        return null
    }
}
