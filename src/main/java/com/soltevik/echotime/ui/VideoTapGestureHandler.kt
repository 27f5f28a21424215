/*
 * Makes every single tap on the video toggle playback through toggleVideoPlayback. This shares the
 * view reference and the paused and playing flags with the other handlers.
 */
package com.soltevik.echotime.ui

import android.widget.VideoView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

class VideoTapGestureHandler(
    private val videoViewRef: MutableState<VideoView?>,
    private val userPaused: MutableState<Boolean>,
    private val isVideoPlaying: MutableState<Boolean>
) {
    /**
     * Only onTap is given, so double taps and long presses trigger nothing here.
     */
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(
            onTap = {
                toggleVideoPlayback(videoViewRef, userPaused, isVideoPlaying)
            }
        )
    }
}
