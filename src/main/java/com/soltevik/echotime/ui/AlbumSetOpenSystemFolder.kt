/*
 * Navigates to the system folder route, URI-encoding the bucketId first so that characters such as
 * slashes cannot split the route path.
 */
package com.soltevik.echotime.ui

import android.net.Uri

import androidx.navigation.NavHostController

import com.soltevik.echotime.domain.model.SystemFolder

internal class AlbumSetOpenSystemFolder(
    private val navController: NavHostController,
    private val folder: SystemFolder
) : () -> Unit {
    override fun invoke() {
        navController.navigate("systemFolder/${Uri.encode(folder.bucketId)}")
    }
}
