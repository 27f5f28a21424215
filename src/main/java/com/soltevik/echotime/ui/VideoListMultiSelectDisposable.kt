/*
 * Tells the callback that multi-select is off when the Compose effect is disposed.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.DisposableEffectResult

class VideoListMultiSelectDisposable(
    private val onMultiSelectChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onMultiSelectChanged(false)
    }
}
