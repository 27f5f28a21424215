/*
 * Draws one video row of a multi-select lazy list, chosen by index. The selection mark depends on
 * whether the video's key is in the shared selectedVideoKeys set. Tap builds a VideoSelectAction
 * and long press builds a VideoToggleAction. Both call toggleVideo with the same arguments, so the
 * two gestures act alike.
 */
package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.soltevik.echotime.domain.model.VideoItem

class VideoItemsContent(
    private val items: List<Any>,
    private val state: EchoTimeUiState,
    private val selectedVideoKeys: MutableState<Set<String>>,
    private val hapticFeedback: HapticFeedback,
    private val view: View,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Every entry of items must be a VideoItem, because otherwise this cast throws.
        val video = items[index] as VideoItem
        val selected = selectedVideoKeys.value.contains(video.videoKey)
        // Rows are numbered from 1, so index 0 is shown as number 1.
        VideoRow(
            number = index + 1,
            video = video,
            speechSettings = state.videoSpeechSettings,
            multiSelect = true,
            selected = selected,
            accessibilityActions = emptyList(),
            onClick = VideoSelectAction(video, selectedVideoKeys, hapticFeedback, view),
            onLongClick = VideoToggleAction(video, selectedVideoKeys, hapticFeedback, view),
        )
    }
}
