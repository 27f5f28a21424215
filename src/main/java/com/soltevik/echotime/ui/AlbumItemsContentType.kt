package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.AlbumWithCount

/**
 * Every row shares the null content type, so the list may reuse any album row's composition for
 * another.
 */
internal class AlbumItemsContentType(
    private val items: List<AlbumWithCount>,
) : (Int) -> Any? {
    // Rows carry no content type; the item is still read to keep index bounds checked.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
