package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.MultiSelectModeRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Whether the video list is in multi-select mode. */
internal fun videoListMultiSelect(multiSelectState: MutableState<Boolean>): Boolean = multiSelectState.value

/** The keys of the selected videos. */
internal fun videoListSelectedKeys(selectedKeysState: MutableState<Set<String>>): Set<String> = selectedKeysState.value

internal fun toggleVideo(
    selectedVideoKeys: MutableState<Set<String>>,
    hapticFeedback: HapticFeedback,
    view: View,
    video: VideoItem,
) {
    val select = video.videoKey !in selectedVideoKeys.value
    updateSelection(
        hapticFeedback,
        selectedVideoKeys,
        if (select) selectedVideoKeys.value + video.videoKey else selectedVideoKeys.value - video.videoKey,
    )
    view.announceForAccessibility(MultiSelectModeRules.selectionToggleAnnouncement(select))
}

/**
 * Checks that the video's file can still be opened before anything is done with it; a video that
 * is gone is reported through the info dialog, and the list refreshes after it is confirmed.
 */
internal fun validateSingleVideo(
    scope: CoroutineScope,
    viewModel: EchoTimeViewModel,
    onShowInfoDialog: (String, () -> Unit) -> Unit,
    video: VideoItem,
    onValid: (VideoItem) -> Unit,
) {
    // On the main thread, whatever the scope's own dispatcher: the check reads files on the IO
    // threads, and what follows (navigation, dialogs) must run on the main thread.
    scope.launch(Dispatchers.Main.immediate) {
        val partition = viewModel.validateVideosForOperation(listOf(video))
        val valid = partition.available.firstOrNull()
        if (valid != null) {
            onValid(valid)
        } else {
            onShowInfoDialog(invalidVideoMessage(1, 0).orEmpty()) { viewModel.refreshVideos() }
        }
    }
}

/**
 * Back to the whole video list: no day, no keyword (nor its draft or input mode), and, where the
 * caller holds them, no note or collection status.
 */
internal fun clearVideoFilters(
    selectedVideoDay: MutableState<Long?>,
    videoDateEmptyResult: MutableState<Boolean>,
    selectedVideoKeyword: MutableState<String?>,
    videoKeywordDraft: MutableState<String>,
    videoKeywordMode: MutableState<Boolean>,
    videoNoteStatus: MutableState<String?>? = null,
    videoGroupStatus: MutableState<String?>? = null,
) {
    selectedVideoDay.value = null
    videoDateEmptyResult.value = false
    selectedVideoKeyword.value = null
    videoKeywordDraft.value = ""
    videoKeywordMode.value = false
    videoNoteStatus?.value = null
    videoGroupStatus?.value = null
}
