/*
 * Opens the rename flow for a collection by storing it in the shared rename state when invoked.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.domain.model.VideoCollectionWithCount

// 闭包回调：打开重命名视频收藏集对话框。
internal class RenameCollectionCallback(
    private val collection: VideoCollectionWithCount,
    private val renameCollection: MutableState<VideoCollectionWithCount?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any collection already held there.
        renameCollection.value = collection
    }
}
