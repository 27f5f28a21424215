/*
 * Navigates to a system folder route that carries the folder's bucket id.
 */
package com.soltevik.echotime.ui

import android.net.Uri
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.SystemFolder

private class OpenSystemFolderAction(
    private val navController: NavHostController,
    private val folder: SystemFolder
) : () -> Unit {
    override fun invoke() {
        // Uri.encode escapes reserved characters, so a slash in the bucket id becomes %2F and the
        // id stays one path segment.
        navController.navigate("systemFolder/${Uri.encode(folder.bucketId)}")
    }
}
