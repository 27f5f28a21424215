package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.SystemFolder

/**
 * Every row shares the null content type, so any folder row's composition may be reused for
 * another.
 */
internal class FolderItemsContentType(
    private val items: List<SystemFolder>,
) : (Int) -> Any? {
    // Rows carry no content type; the item is still read to keep index bounds checked.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
