/*
 * On disposal, sets the view's keepScreenOn flag back to the previous value given at construction.
 */
package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class KeepBatchScreenOnDisposable(private val view: View, private val previous: Boolean) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = previous
    }
}
