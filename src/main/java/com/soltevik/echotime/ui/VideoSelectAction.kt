/*
 * Tap callback tied to one video. It passes that video, the shared key set, the haptics and the
 * view to toggleVideo, the same call that VideoToggleAction makes.
 */
package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.soltevik.echotime.domain.model.VideoItem

internal class VideoSelectAction(
    private val video: VideoItem,
    private val selectedVideoKeys: MutableState<Set<String>>,
    private val hapticFeedback: HapticFeedback,
    private val view: View,
) : () -> Unit {
    override fun invoke() {
        toggleVideo(selectedVideoKeys, hapticFeedback, view, video)
    }
}
