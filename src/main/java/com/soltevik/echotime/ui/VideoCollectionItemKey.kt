/*
 * Turns an (index, item) key function into an index-only key lookup over the given list.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoCollectionWithCount

// 列表键回调：生成视频收藏集条目稳定 Key。
internal class VideoCollectionItemKey(
    private val key: (
        Int,
        VideoCollectionWithCount,
    ) -> Any,
    private val items: List<VideoCollectionWithCount>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The index must be within items, or the list lookup throws.
        return key.invoke(index, items[index])
    }
}
