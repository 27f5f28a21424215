/*
 * Wraps openArchivePackageManager as a no-argument () -> Unit value, passing the nav controller
 * and both state holders captured at construction on every invocation.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

private class OpenArchivePackageManagerRelay3(
    private val navController: NavHostController,
    private val sharePackageConfigRequest: MutableState<ShareRequest?>,
    private val archivePermissionPrompt: MutableState<PendingArchivePermissionAction?>
) : () -> Unit {
    override fun invoke() {
        openArchivePackageManager(
            navController = navController,
            sharePackageConfigRequest = sharePackageConfigRequest,
            archivePermissionPrompt = archivePermissionPrompt
        )
    }
}
