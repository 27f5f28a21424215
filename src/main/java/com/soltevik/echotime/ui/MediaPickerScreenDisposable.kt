/*
 * Effect result that removes a lifecycle observer when its effect is disposed, so the observer
 * doesn't outlive that effect.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class MediaPickerScreenDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
