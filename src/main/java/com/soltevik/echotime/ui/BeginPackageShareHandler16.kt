/*
 * Turns a call to beginPackageShare into a (ShareRequest) -> Unit value that can be passed
 * wherever a share callback is expected, with the eight collaborators fixed at construction.
 */
package com.soltevik.echotime.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class BeginPackageShareHandler16(
    private val deleteStatePersistence: DeleteStatePersistence,
    private val legacyWritePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val viewModel: EchoTimeViewModel,
    private val context: Context,
    private val legacyArchiveAction: MutableState<PendingArchivePermissionAction>,
    private val navController: NavHostController,
    private val sharePackageConfigRequest: MutableState<ShareRequest?>,
    private val archivePermissionPrompt: MutableState<PendingArchivePermissionAction>,
) : (ShareRequest) -> Unit {
    override fun invoke(request: ShareRequest) {
        // The state holders go by reference, so any write made through them is seen by every other
        // holder of the same state.
        beginPackageShare(deleteStatePersistence, legacyWritePermissionLauncher, viewModel, context, legacyArchiveAction, navController, sharePackageConfigRequest, archivePermissionPrompt, request)
    }
}
