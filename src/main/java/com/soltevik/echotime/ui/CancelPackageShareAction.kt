/*
 * Bundles the view model, the running share job and two UI state holders, so cancelPackageShare
 * can be passed around as a no-argument callback.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class CancelPackageShareAction(
    private val viewModel: EchoTimeViewModel,
    private val sharePackageJob: MutableState<Job?>,
    private val confirmCancelSharePackage: MutableState<Boolean>,
    private val sharePackageProgress: MutableState<SharePackageProgress?>
) : () -> Unit {
    override fun invoke() {
        cancelPackageShare(viewModel, sharePackageJob, confirmCancelSharePackage, sharePackageProgress)
    }
}
