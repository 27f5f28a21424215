/*
 * Effect cleanup that cancels the share-package job held in the state, if there is one, when the
 * effect is disposed.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

private class SharePackageJobDisposable(
    private val sharePackageJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        sharePackageJob.value?.cancel()
    }
}
