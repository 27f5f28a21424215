/*
 * Wraps the package-share start routine as a (ShareRequest) -> Unit function object. It captures
 * the permission launcher, view model, context, navigation controller and state holders once, so
 * callers pass only the request. Each invoke forwards every captured dependency and the request to
 * echoTimeAppBeginPackageShare unchanged. The handler keeps no state of its own, so the holders'
 * current values are read only inside that routine.
 */
package com.soltevik.echotime.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class BeginPackageShareHandler(
    private val deleteStatePersistence: DeleteStatePersistence,
    private val legacyWritePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val viewModel: EchoTimeViewModel,
    private val context: Context,
    private val legacyArchiveAction: MutableState<PendingArchivePermissionAction?>,
    private val navController: NavHostController,
    private val sharePackageConfigRequest: MutableState<ShareRequest?>,
    private val archivePermissionPrompt: MutableState<PendingArchivePermissionAction?>,
) : (ShareRequest) -> Unit {
    override fun invoke(request: ShareRequest) {
        echoTimeAppBeginPackageShare(
            deleteStatePersistence = deleteStatePersistence,
            legacyWritePermissionLauncher = legacyWritePermissionLauncher,
            viewModel = viewModel,
            context = context,
            legacyArchiveAction = legacyArchiveAction,
            navController = navController,
            sharePackageConfigRequest = sharePackageConfigRequest,
            archivePermissionPrompt = archivePermissionPrompt,
            request = request,
        )
    }
}
