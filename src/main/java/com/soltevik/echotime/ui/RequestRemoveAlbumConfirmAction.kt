/*
 * Passes the captured album and the confirmation state holder to setRemoveAlbumConfirm, so it can
 * serve as a no-argument callback.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.domain.model.AlbumWithCount

private class RequestRemoveAlbumConfirmAction(
    private val album: AlbumWithCount,
    private val removeAlbumConfirm: MutableState<AlbumWithCount?>
) : () -> Unit {
    override fun invoke() = setRemoveAlbumConfirm(removeAlbumConfirm, album)
}
