/*
 * Records which collection the menu acts on by writing it into the shared menu state.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.domain.model.VideoCollectionWithCount

// 闭包回调：选择要操作的视频收藏集。
internal class SelectCollectionMenuCallback(
    private val collection: VideoCollectionWithCount,
    private val collectionMenu: MutableState<VideoCollectionWithCount?>,
) : () -> Unit {
    override fun invoke() {
        // A later call for another collection replaces this one.
        collectionMenu.value = collection
    }
}
