/*
 * Effect result that, on disposal, unregisters the lifecycle observer and then stops playback on
 * whatever video view the shared state holds.
 */
package com.soltevik.echotime.ui

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class PickerVideoPreviewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val viewState: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The safe call skips stopping when no view was ever stored in the state.
        viewState.value?.stopPlayback()
    }
}
