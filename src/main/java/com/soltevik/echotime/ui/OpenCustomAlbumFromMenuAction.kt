/*
 * Navigates to a custom album route built from the captured album's id when invoked.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.AlbumWithCount

private class OpenCustomAlbumFromMenuAction(
    private val navController: NavHostController,
    private val album: AlbumWithCount
) : () -> Unit {
    override fun invoke() {
        // For example, an albumId of 7 yields the route customAlbum/7.
        navController.navigate("customAlbum/${album.album.albumId}")
    }
}
