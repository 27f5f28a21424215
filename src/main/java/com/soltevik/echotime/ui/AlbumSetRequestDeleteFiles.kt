/*
 * Turns a delete-files action for one album into a no-argument callback that passes the view
 * model, album and onRequestDelete to requestDeleteAlbumFiles.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.AlbumWithCount

internal class AlbumSetRequestDeleteFiles(
    private val viewModel: EchoTimeViewModel,
    private val album: AlbumWithCount,
    private val onRequestDelete: (DeleteCandidate) -> Unit
) : () -> Unit {
    override fun invoke() {
        requestDeleteAlbumFiles(
            viewModel = viewModel,
            album = album,
            onRequestDelete = onRequestDelete
        )
    }
}
