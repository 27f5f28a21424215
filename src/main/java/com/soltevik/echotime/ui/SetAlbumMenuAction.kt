/*
 * Passes the captured album and the menu state holder to setAlbumMenu when invoked, acting as a
 * no-argument callback.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.domain.model.AlbumWithCount

private class SetAlbumMenuAction(
    private val album: AlbumWithCount,
    private val albumMenu: MutableState<AlbumWithCount?>
) : () -> Unit {
    override fun invoke() = setAlbumMenu(albumMenu, album)
}
