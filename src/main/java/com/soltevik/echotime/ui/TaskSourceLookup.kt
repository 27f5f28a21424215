/*
 * Binds one UI state, so that a single AI task can be mapped to its source info through
 * aiHistoryScreenTaskSource.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiTaskResponse
import com.soltevik.echotime.domain.rules.AiHistorySourceInfo

internal class TaskSourceLookup(
    private val state: EchoTimeUiState
) : (AiTaskResponse) -> AiHistorySourceInfo {
    override fun invoke(task: AiTaskResponse): AiHistorySourceInfo = aiHistoryScreenTaskSource(state, task)
}
