/*
 * Gives every collection item a null content type.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoCollectionWithCount

// 列表类型回调：返回视频收藏集条目类型。
internal class VideoCollectionItemType(private val items: List<VideoCollectionWithCount>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the element makes an out-of-range index throw before null is returned.
        items[index]
        return null
    }
}
