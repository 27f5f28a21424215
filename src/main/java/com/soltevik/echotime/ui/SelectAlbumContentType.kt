package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.AlbumWithCount

/**
 * Content-type provider for album rows; an out-of-range index still throws.
 */
internal class SelectAlbumContentType(
    private val items: List<AlbumWithCount>,
) : Function1<@ParameterName(name = "index") Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // The item is only read; every row shares the same (null) content type.
        items[index]
        return null
    }
}
