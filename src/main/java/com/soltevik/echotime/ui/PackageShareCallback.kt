/*
 * Captures a collection with the view model, info-dialog callback, coroutine scope and share
 * handler, and passes them all to requestPackageShare on each call.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoCollectionWithCount
import kotlinx.coroutines.CoroutineScope

// 闭包回调：触发视频收藏集打包分享流程。
internal class PackageShareCallback(
    private val collection: VideoCollectionWithCount,
    private val viewModel: EchoTimeViewModel,
    private val onShowInfoDialog: (String, () -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val onRequestPackageShare: (com.soltevik.echotime.ui.ShareRequest) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The argument order differs from the constructor: the collection goes last.
        requestPackageShare(viewModel, onShowInfoDialog, scope, onRequestPackageShare, collection)
    }
}
