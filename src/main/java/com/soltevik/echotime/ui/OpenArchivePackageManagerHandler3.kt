/*
 * Exposes openArchivePackageManager as a () -> Unit value that fits callback slots passing no
 * arguments; unlike the share handlers, it takes no ShareRequest, and both of its
 * PendingArchivePermissionAction holders are typed nullable.
 */
package com.soltevik.echotime.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class OpenArchivePackageManagerHandler3(
    private val deleteStatePersistence: DeleteStatePersistence,
    private val legacyWritePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val viewModel: EchoTimeViewModel,
    private val context: Context,
    private val legacyArchiveAction: MutableState<PendingArchivePermissionAction?>,
    private val navController: NavHostController,
    private val sharePackageConfigRequest: MutableState<ShareRequest?>,
    private val archivePermissionPrompt: MutableState<PendingArchivePermissionAction?>,
) : () -> Unit {
    override fun invoke() {
        // Every argument comes from constructor fields, so repeated calls reuse the same launcher
        // and state holders.
        openArchivePackageManager(deleteStatePersistence, legacyWritePermissionLauncher, viewModel, context, legacyArchiveAction, navController, sharePackageConfigRequest, archivePermissionPrompt)
    }
}
