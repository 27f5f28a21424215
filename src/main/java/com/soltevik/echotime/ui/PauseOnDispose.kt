/*
 * On disposal it always pauses the scanner, and it pauses the review too unless the activity is
 * being recreated for a configuration change.
 */
package com.soltevik.echotime.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

private class PauseOnDispose(
    private val scanner: BlackPhotoController,
    private val activity: Activity?,
    private val review: PhotoBatchController,
) : DisposableEffectResult {
    override fun dispose() {
        scanner.pause()
        // Keep the review running across configuration changes
        if (activity?.isChangingConfigurations == true) return
        // A null activity also reaches this line, so the review is paused.
        review.pause()
    }
}
