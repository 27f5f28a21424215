/*
 * When its effect is disposed, asks the view model to refresh its video list.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.DisposableEffectResult

internal class VideoRefreshOnDispose(
    private val viewModel: EchoTimeViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.refreshVideos()
    }
}
