/*
 * When invoked, navigates to customAlbum/ followed by the held album's album.albumId, which is
 * inserted into the route without encoding.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController

import com.soltevik.echotime.domain.model.AlbumWithCount

internal class AlbumSetOpenCustomAlbumAgain(
    private val navController: NavHostController,
    private val album: AlbumWithCount
) : () -> Unit {
    override fun invoke() {
        navController.navigate("customAlbum/${album.album.albumId}")
    }
}
