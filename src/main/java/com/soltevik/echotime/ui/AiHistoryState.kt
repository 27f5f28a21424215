/*
 * Immutable UI state for AI task history: separate image and video task lists, plus loading,
 * error, selection and in-progress deletions.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiTaskResponse

data class AiHistoryState(
    val imageItems: List<AiTaskResponse> = emptyList(),
    val videoItems: List<AiTaskResponse> = emptyList(),
    val loadingMediaType: String? = null,
    val errorMessage: String? = null,
    val selectedTask: AiTaskResponse? = null,
    val deletingTaskIds: Set<String> = emptySet(),
)
