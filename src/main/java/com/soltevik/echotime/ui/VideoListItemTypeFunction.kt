/*
 * Makes every row of the video list report the same null content type.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoItem

internal class VideoListItemTypeFunction(
    private val items: List<VideoItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index.
        items[index]
        return null
    }
}
