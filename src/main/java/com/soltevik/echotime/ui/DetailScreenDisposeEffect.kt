/*
 * Disposable-effect result that calls viewModel.refresh() whenever the effect is disposed.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.DisposableEffectResult

internal class DetailScreenDisposeEffect(
    private val viewModel: EchoTimeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.refresh()
    }
}
