package com.soltevik.echotime.ui

import androidx.compose.runtime.DisposableEffectResult

internal class RoutePaneTitleDisposable(
    private val owner: RoutePaneTitleOwner?,
    private val eventKey: Any
) : DisposableEffectResult {
    override fun dispose() {
        // Clears only this event key's title; a null owner or clearTitle does nothing.
        owner?.clearTitle?.invoke(eventKey)
    }
}
