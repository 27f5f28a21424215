/*
 * Captures the state, view model and nav controller, so openTaskSource can run as a callback that
 * receives only the task response.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController
import com.soltevik.echotime.data.ai.AiTaskResponse

internal class OpenTaskSourceAction(
    private val state: EchoTimeUiState,
    private val viewModel: EchoTimeViewModel,
    private val navController: NavHostController
) : (AiTaskResponse) -> Unit {
    override fun invoke(response: AiTaskResponse) {
        openTaskSource(state, viewModel, navController, response)
    }
}
