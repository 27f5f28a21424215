/*
 * Binds one album to requestAlbumPackageShare as a no-argument callback, forwarding the view
 * model, info-dialog callback, coroutine scope and share-request callback with it.
 */
package com.soltevik.echotime.ui

import kotlinx.coroutines.CoroutineScope

import com.soltevik.echotime.domain.model.AlbumWithCount

internal class AlbumSetRequestPackageShare(
    private val album: AlbumWithCount,
    private val viewModel: EchoTimeViewModel,
    private val onShowInfoDialog: (String, () -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val onRequestPackageShare: (ShareRequest) -> Unit
) : () -> Unit {
    /**
     * Named arguments let the album go last here, although it is the first constructor parameter.
     */
    override fun invoke() {
        requestAlbumPackageShare(
            viewModel = viewModel,
            onShowInfoDialog = onShowInfoDialog,
            scope = scope,
            onRequestPackageShare = onRequestPackageShare,
            album = album
        )
    }
}
