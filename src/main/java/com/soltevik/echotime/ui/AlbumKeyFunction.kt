/*
 * Adapts a caller-supplied key lambda taking an index and an item into a key lookup by index
 * alone, over album rows.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.AlbumWithCount

internal class AlbumKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<AlbumWithCount>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
