/*
 * When invoked, navigates to the custom album route built from the wrapped album's inner albumId;
 * for example, id 7 gives customAlbum/7.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController

import com.soltevik.echotime.domain.model.AlbumWithCount

internal class AlbumSetOpenCustomAlbum(
    private val navController: NavHostController,
    private val album: AlbumWithCount
) : () -> Unit {
    override fun invoke() {
        navController.navigate("customAlbum/${album.album.albumId}")
    }
}
