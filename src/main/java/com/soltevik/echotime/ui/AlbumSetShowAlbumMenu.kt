/*
 * Hands its bound album and the album-menu state holder to setAlbumMenu when invoked.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

import com.soltevik.echotime.domain.model.AlbumWithCount

internal class AlbumSetShowAlbumMenu(
    private val album: AlbumWithCount,
    private val albumMenu: MutableState<AlbumWithCount?>
) : () -> Unit {
    override fun invoke() {
        setAlbumMenu(albumMenu, album)
    }
}
