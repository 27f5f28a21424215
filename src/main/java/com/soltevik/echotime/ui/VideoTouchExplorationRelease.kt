/*
 * Disposal result that unregisters a touch-exploration state listener from the accessibility
 * manager when the owning effect is disposed, so the listener stops receiving updates.
 */
package com.soltevik.echotime.ui

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

class VideoTouchExplorationRelease(
    private val accessibilityManager: AccessibilityManager,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        accessibilityManager.removeTouchExplorationStateChangeListener(listener)
    }
}
