/*
 * Passes its bound album and the rename state holder to setRenameAlbum each time it is invoked.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

import com.soltevik.echotime.domain.model.AlbumWithCount

internal class AlbumSetRenameAlbum(
    private val album: AlbumWithCount,
    private val renameAlbum: MutableState<AlbumWithCount?>
) : () -> Unit {
    override fun invoke() {
        setRenameAlbum(renameAlbum, album)
    }
}
