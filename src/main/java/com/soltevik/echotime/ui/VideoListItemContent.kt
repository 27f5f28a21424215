/*
 * Composes one row of the video list. It looks up the video at the given index, builds its
 * accessibility actions, and remembers a click action and a long-press action, each rebuilt when
 * one of its keys changes. All of them go to VideoRow with the row's number and the selection and
 * multi-select flags.
 */
package com.soltevik.echotime.ui

import android.view.View

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.navigation.NavHostController

import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.VideoItem

import kotlinx.coroutines.CoroutineScope

/** Content of one row in the indexed lazy list of videos. */
internal class VideoListItemContent(
    private val items: List<VideoItem>,
    private val speechSettings: MediaSpeechSettings,
    private val multiSelectState: MutableState<Boolean>,
    private val selectedKeysState: MutableState<Set<String>>,
    private val hapticFeedback: HapticFeedback,
    private val view: View,
    private val scope: CoroutineScope,
    private val viewModel: EchoTimeViewModel,
    private val onShowInfoDialog: (String, () -> Unit) -> Unit,
    private val navController: NavHostController,
    private val sourceId: String,
    private val collectionMode: Boolean,
    private val collectionId: Long?,
    private val onRequestShare: (VideoItem) -> Unit,
    private val removeSingleConfirmState: MutableState<VideoItem?>,
    private val onRequestDelete: (VideoItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list must pass an index within items, or this throws.
        val video = items[index]
        val isSelected = video.videoKey in videoListSelectedKeys(selectedKeysState)
        // The parameter named scope is the LazyItemScope and hides the field, so this.scope is
        // needed to reach the CoroutineScope.
        val currentScope = this.scope
        val currentMultiSelectMode = videoListMultiSelect(multiSelectState)
        val accessibilityActions = videoAccessibilityActions(
            collectionMode,
            multiSelectState,
            collectionId,
            viewModel,
            currentScope,
            onShowInfoDialog,
            navController,
            sourceId,
            onRequestShare,
            removeSingleConfirmState,
            onRequestDelete,
            video,
        )
        // isSelected is a key because VideoItemClickAction captures it. Without it, a stale action
        // would keep toggling the same way after the first tap.
        val clickAction = remember(
            multiSelectState,
            isSelected,
            selectedKeysState,
            hapticFeedback,
            video,
            view,
            currentScope,
            viewModel,
            onShowInfoDialog,
            navController,
            sourceId,
        ) {
            VideoItemClickAction(
                isSelected,
                video,
                view,
                multiSelectState,
                selectedKeysState,
                hapticFeedback,
                navController,
                sourceId,
                currentScope,
                viewModel,
                onShowInfoDialog,
            )
        }
        // No isSelected key here, since the long-press action does not capture it.
        val longPressAction = remember(
            multiSelectState,
            hapticFeedback,
            selectedKeysState,
            viewModel,
            video,
        ) {
            VideoItemLongPressAction(
                video,
                multiSelectState,
                hapticFeedback,
                viewModel,
                selectedKeysState,
            )
        }
        // One-based position: index 0 is shown as 1.
        VideoRow(
            index + 1,
            video,
            speechSettings,
            currentMultiSelectMode,
            isSelected,
            accessibilityActions,
            clickAction,
            longPressAction,
        )
    }
}
