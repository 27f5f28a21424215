/*
 * Effect cleanup that switches multi-select off through the callback whenever it is disposed.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.DisposableEffectResult

private class PhotoListMultiSelectDisposable(
    private val onMultiSelectChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onMultiSelectChanged(false)
    }
}
