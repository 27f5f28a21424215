package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.AlbumWithCount

internal class AlbumContentTypeFunction(private val items: List<AlbumWithCount>) : (Int) -> Any? {
    // Items share no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw instead of returning null.
        items[index]
        return null
    }
}
