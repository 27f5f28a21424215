/*
 * Maps a list index to a key by handing both the index and that video collection to the supplied
 * lambda; an out-of-range index throws.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoCollectionWithCount

internal class VideoCollectionKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<VideoCollectionWithCount>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
