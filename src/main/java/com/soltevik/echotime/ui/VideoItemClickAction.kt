/*
 * Handles a tap on one video row. In multi-select mode the tap adds or removes the row's key,
 * updates the selection with haptic feedback and announces the new state; otherwise
 * validateSingleVideo gets the video with a VideoItemNavigateAction that opens it. The selected
 * flag is fixed at construction, so callers rebuild the action when selection changes.
 */
package com.soltevik.echotime.ui

import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.navigation.NavHostController

import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.MultiSelectModeRules

import kotlinx.coroutines.CoroutineScope

/** Row click callback: toggles selection in multi-select mode, otherwise validates and opens the video. */
internal class VideoItemClickAction(
    private val selected: Boolean,
    private val video: VideoItem,
    private val view: View,
    private val multiSelectState: MutableState<Boolean>,
    private val selectedKeysState: MutableState<Set<String>>,
    private val hapticFeedback: HapticFeedback,
    private val navController: NavHostController,
    private val sourceId: String,
    private val scope: CoroutineScope,
    private val viewModel: EchoTimeViewModel,
    private val onShowInfoDialog: (String, () -> Unit) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (videoListMultiSelect(multiSelectState)) {
            // Taken from the captured flag rather than the current key set.
            val nowSelected = !selected
            // With keys {a, b}, tapping unselected c gives {a, b, c}; tapping selected b gives
            // {a}.
            updateSelection(
                hapticFeedback,
                selectedKeysState,
                if (!selected) {
                    videoListSelectedKeys(selectedKeysState) + video.videoKey
                } else {
                    videoListSelectedKeys(selectedKeysState) - video.videoKey
                },
            )
            view.announceForAccessibility(MultiSelectModeRules.selectionToggleAnnouncement(nowSelected))
        } else {
            validateSingleVideo(
                scope,
                viewModel,
                onShowInfoDialog,
                video,
                VideoItemNavigateAction(navController, sourceId),
            )
        }
    }
}
