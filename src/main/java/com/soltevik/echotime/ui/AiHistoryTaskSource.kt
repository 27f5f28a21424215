/*
 * Maps a task to its history source by passing the stored UI state and the task to
 * aiHistoryScreenTaskSource on each call.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiTaskResponse
import com.soltevik.echotime.domain.rules.AiHistorySourceInfo

internal class AiHistoryTaskSource(
    private val state: EchoTimeUiState,
) : Function1<AiTaskResponse, AiHistorySourceInfo> {
    override fun invoke(aiTaskResponse: AiTaskResponse): AiHistorySourceInfo {
        return aiHistoryScreenTaskSource(state, aiTaskResponse)
    }
}
