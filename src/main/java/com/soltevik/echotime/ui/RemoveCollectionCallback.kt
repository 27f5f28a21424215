/*
 * Marks a collection as awaiting removal confirmation by writing it into shared Compose state.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.domain.model.VideoCollectionWithCount

// 闭包回调：请求移除视频收藏集确认。
internal class RemoveCollectionCallback(
    private val collection: VideoCollectionWithCount,
    private val removeCollectionConfirm: MutableState<VideoCollectionWithCount?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any collection already pending in that state.
        removeCollectionConfirm.value = collection
    }
}
