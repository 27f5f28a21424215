package com.soltevik.echotime.ui

import androidx.compose.runtime.DisposableEffectResult

internal class RoutePaneTitleDisposable(
    private val owner: RoutePaneTitleOwner?,
    private val eventKey: Any
) : DisposableEffectResult {
    override fun dispose() {
        // Clears only this owner's title; a null owner does nothing.
        owner?.clearTitle?.invoke(owner.ownerKey)
    }
}
