package com.soltevik.echotime.ui

import com.soltevik.echotime.data.share.ArchivePackageFile

/**
 * Every row gets null, so all rows share one content type.
 */
class ArchivePackageContentType(
    private val items: List<ArchivePackageFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Item is read for its index check only; rows have no content type.
        items[index]
        return null
    }

}
