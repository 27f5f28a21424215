/*
 * Long-press callback that starts multi-select through enterMultiSelect with this row's key, and
 * does nothing once multi-select is already on.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.soltevik.echotime.domain.model.VideoItem

internal class VideoItemLongPressAction(
    private val video: VideoItem,
    private val multiSelectState: MutableState<Boolean>,
    private val hapticFeedback: HapticFeedback,
    private val viewModel: EchoTimeViewModel,
    private val selectedKeysState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A long press while already selecting is ignored; taps toggle selection then.
        if (!videoListMultiSelect(multiSelectState)) {
            enterMultiSelect(
                hapticFeedback,
                viewModel,
                multiSelectState,
                selectedKeysState,
                video.videoKey,
            )
        }
    }
}
