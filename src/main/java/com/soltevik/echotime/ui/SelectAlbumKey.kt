/*
 * Adapts a key function that takes an index and its album into the index-only form, by looking up
 * the album in items. For example, index 2 calls key(2, items[2]).
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.AlbumWithCount

internal class SelectAlbumKey(
    private val key: (Int, AlbumWithCount) -> Any,
    private val items: List<AlbumWithCount>,
) : Function1<@ParameterName(name = "index") Int, Any> {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
