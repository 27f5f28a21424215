/*
 * Binds a fixed UI state so canSaveTaskNote can be called with only a task response.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiTaskResponse

internal class CanSaveTaskNoteCheck(
    private val state: EchoTimeUiState
) : (AiTaskResponse) -> Boolean {
    override fun invoke(response: AiTaskResponse): Boolean = canSaveTaskNote(state, response)
}
