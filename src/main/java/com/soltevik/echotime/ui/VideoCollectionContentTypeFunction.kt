package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoCollectionWithCount

internal class VideoCollectionContentTypeFunction(
    private val items: List<VideoCollectionWithCount>
) : (Int) -> Any? {
    // Items share no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw instead of returning null.
        items[index]
        return null
    }
}
