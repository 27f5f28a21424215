/*
 * Navigates to one album's custom album route, which is built from that album's id.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.AlbumWithCount

private class OpenCustomAlbumAction(
    private val navController: NavHostController,
    private val album: AlbumWithCount
) : () -> Unit {
    override fun invoke() {
        // For example, album id 42 gives the route customAlbum/42.
        navController.navigate("customAlbum/${album.album.albumId}")
    }
}
