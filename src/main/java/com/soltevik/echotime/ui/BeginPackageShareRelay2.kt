/*
 * Wraps beginPackageShare as a plain (ShareRequest) -> Unit value that holds the nav controller
 * and both Compose state holders from construction, so callers supply only the request on each
 * call.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

private class BeginPackageShareRelay2(
    private val navController: NavHostController,
    private val sharePackageConfigRequest: MutableState<ShareRequest?>,
    private val archivePermissionPrompt: MutableState<PendingArchivePermissionAction?>
) : (ShareRequest) -> Unit {
    override fun invoke(request: ShareRequest) {
        beginPackageShare(
            navController = navController,
            sharePackageConfigRequest = sharePackageConfigRequest,
            archivePermissionPrompt = archivePermissionPrompt,
            request = request
        )
    }
}
