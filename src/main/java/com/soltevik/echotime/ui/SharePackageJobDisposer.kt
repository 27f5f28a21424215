/*
 * Compose effect cleanup that cancels the job held in the shared state, if any, when disposed.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class SharePackageJobDisposer(
    private val sharePackageJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        sharePackageJob.value?.cancel()
    }
}
