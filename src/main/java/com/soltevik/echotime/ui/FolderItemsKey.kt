/*
 * Turns a key function that takes an index and a system folder into the index-only key a lazy list
 * asks for.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.SystemFolder

internal class FolderItemsKey(
    private val key: (Int, SystemFolder) -> Any,
    private val items: List<SystemFolder>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
