/*
 * Wraps clearVideoFilters as a no-argument callback over the five filter states given at
 * construction.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

internal class VideoHomeClearFiltersAction(
    private val selectedVideoDayState: MutableState<Long?>,
    private val videoDateEmptyResultState: MutableState<Boolean>,
    private val selectedVideoKeywordState: MutableState<String?>,
    private val videoKeywordDraftState: MutableState<String>,
    private val videoKeywordModeState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Two of the states are MutableState<Boolean>, so swapping the date-empty and keyword-mode
     * arguments would still compile but reset the wrong flag.
     */
    override fun invoke() = clearVideoFilters(
        selectedVideoDayState,
        videoDateEmptyResultState,
        selectedVideoKeywordState,
        videoKeywordDraftState,
        videoKeywordModeState,
    )
}
