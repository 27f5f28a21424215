package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoItem

/** Key lookup for an indexed lazy list of videos. */
internal class VideoListItemKeyFunction(
    private val key: (Int, VideoItem) -> Any,
    private val items: List<VideoItem>,
) : (Int) -> Any {
    /**
     * An index past the end of the captured list throws instead of returning a key.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
