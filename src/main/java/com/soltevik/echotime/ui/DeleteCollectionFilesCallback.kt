/*
 * A no-argument callback that hands its stored collection, view model and delete handler to
 * requestDeleteCollectionFiles each time it runs.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoCollectionWithCount

// 闭包回调：请求删除视频收藏集内全部文件确认。
internal class DeleteCollectionFilesCallback(
    private val viewModel: EchoTimeViewModel,
    private val collection: VideoCollectionWithCount,
    private val onRequestDelete: (com.soltevik.echotime.ui.VideoDeleteCandidate) -> Unit,
) : () -> Unit {
    override fun invoke() {
        requestDeleteCollectionFiles(viewModel, collection, onRequestDelete)
    }
}
