/*
 * Adapts a key function of index and file into a lookup by index alone over the given list.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.share.ArchivePackageFile

class ArchivePackageKeyProvider(
    private val key: (Int, ArchivePackageFile) -> Any,
    private val items: List<ArchivePackageFile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])

}
