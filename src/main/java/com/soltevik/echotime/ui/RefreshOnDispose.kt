/*
 * Disposal handle that refreshes the view model when its effect is disposed.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.DisposableEffectResult

class RefreshOnDispose(
    private val viewModel: EchoTimeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.refresh()
    }
}
