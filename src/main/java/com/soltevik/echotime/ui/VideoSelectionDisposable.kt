/*
 * On disposal it reports multi-select as off through the given callback.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.DisposableEffectResult

internal class VideoSelectionDisposable(
    private val onMultiSelectChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onMultiSelectChanged(false)
    }
}
