/*
 * Wraps beginPackageShare as a one-argument function value that binds the navigation controller
 * and the two mutable UI states, so the caller passes only the share request.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

private class BeginPackageShareAction(
    private val navController: NavHostController,
    private val sharePackageConfigRequest: MutableState<ShareRequest?>,
    private val archivePermissionPrompt: MutableState<PendingArchivePermissionAction?>
) : (ShareRequest) -> Unit {
    override fun invoke(request: ShareRequest) {
        beginPackageShare(navController, sharePackageConfigRequest, archivePermissionPrompt, request)
    }
}
