/*
 * Bundles an album, a view model, a dialog callback, a coroutine scope and a share-request
 * callback into a no-argument action that forwards them to requestAlbumPackageShare.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.AlbumWithCount
import kotlinx.coroutines.CoroutineScope

private class RequestPackageShareAction(
    private val album: AlbumWithCount,
    private val viewModel: EchoTimeViewModel,
    private val onShowInfoDialog: (String, () -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val onRequestPackageShare: (ShareRequest) -> Unit
) : () -> Unit {
    override fun invoke() = requestAlbumPackageShare(
        album = album,
        viewModel = viewModel,
        onShowInfoDialog = onShowInfoDialog,
        scope = scope,
        onRequestPackageShare = onRequestPackageShare
    )
}
