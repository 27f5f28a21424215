/*
 * Disposal result for a Compose DisposableEffect that asks the view model to refresh its videos
 * when the effect is disposed.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.DisposableEffectResult

class VideoDetailRefreshOnDispose(
    private val viewModel: EchoTimeViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.refreshVideos()
    }
}
