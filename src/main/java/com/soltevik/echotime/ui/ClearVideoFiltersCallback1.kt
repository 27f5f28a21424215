/*
 * A parameterless callback that holds seven Compose state holders for video filtering and forwards
 * them to clearVideoFilters each time it is invoked. It passes the holders themselves rather than
 * snapshots of their values.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

private class ClearVideoFiltersCallback1(
    private val selectedVideoDay: MutableState<Long?>,
    private val videoDateEmptyResult: MutableState<Boolean>,
    private val selectedVideoKeyword: MutableState<String?>,
    private val videoKeywordDraft: MutableState<String>,
    private val videoKeywordMode: MutableState<Boolean>,
    private val videoNoteStatus: MutableState<String?>,
    private val videoGroupStatus: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep same-typed holders, such as the three nullable String states, from
        // being swapped by position.
        clearVideoFilters(
            selectedVideoDay = selectedVideoDay, videoDateEmptyResult = videoDateEmptyResult,
            selectedVideoKeyword = selectedVideoKeyword, videoKeywordDraft = videoKeywordDraft,
            videoKeywordMode = videoKeywordMode, videoNoteStatus = videoNoteStatus,
            videoGroupStatus = videoGroupStatus
        )
    }
}
