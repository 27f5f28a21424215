/*
 * Turns a key function that takes an index and an album into the index-only key a lazy list asks
 * for.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.AlbumWithCount

internal class AlbumItemsKey(
    private val key: (Int, AlbumWithCount) -> Any,
    private val items: List<AlbumWithCount>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
