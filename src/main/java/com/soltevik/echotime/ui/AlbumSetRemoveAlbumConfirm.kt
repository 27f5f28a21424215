/*
 * Bound to one album, it hands that album and the confirmation state holder to
 * setRemoveAlbumConfirm when invoked.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

import com.soltevik.echotime.domain.model.AlbumWithCount

internal class AlbumSetRemoveAlbumConfirm(
    private val album: AlbumWithCount,
    private val removeAlbumConfirm: MutableState<AlbumWithCount?>
) : () -> Unit {
    override fun invoke() {
        setRemoveAlbumConfirm(removeAlbumConfirm, album)
    }
}
