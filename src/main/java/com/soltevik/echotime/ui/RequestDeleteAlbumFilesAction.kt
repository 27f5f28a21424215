/*
 * Holds a view model, an album and a delete-request callback, and passes all three to
 * requestDeleteAlbumFiles when invoked.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.AlbumWithCount

private class RequestDeleteAlbumFilesAction(
    private val viewModel: EchoTimeViewModel,
    private val album: AlbumWithCount,
    private val onRequestDelete: (DeleteCandidate) -> Unit
) : () -> Unit {
    override fun invoke() = requestDeleteAlbumFiles(
        viewModel = viewModel,
        album = album,
        onRequestDelete = onRequestDelete
    )
}
