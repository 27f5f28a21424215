/*
 * Packs the video day, keyword, mode, note and group filter states into a no-argument function
 * object. Each call delegates to clearVideoFilters with those same MutableState references.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

private class ClearVideoFiltersCallback2(
    private val selectedVideoDay: MutableState<Long?>,
    private val videoDateEmptyResult: MutableState<Boolean>,
    private val selectedVideoKeyword: MutableState<String?>,
    private val videoKeywordDraft: MutableState<String>,
    private val videoKeywordMode: MutableState<Boolean>,
    private val videoNoteStatus: MutableState<String?>,
    private val videoGroupStatus: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are named because several holders share a type, such as the nullable String
        // states for keyword, note and group.
        clearVideoFilters(
            selectedVideoDay = selectedVideoDay, videoDateEmptyResult = videoDateEmptyResult,
            selectedVideoKeyword = selectedVideoKeyword, videoKeywordDraft = videoKeywordDraft,
            videoKeywordMode = videoKeywordMode, videoNoteStatus = videoNoteStatus,
            videoGroupStatus = videoGroupStatus
        )
    }
}
