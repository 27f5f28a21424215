/*
 * Applies a transform to the foreground new-media settings in the UI state, publishes the result,
 * then runs the caller's persist step.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.ForegroundNewMediaSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal suspend fun updateForegroundNewMediaSettings(
    state: MutableStateFlow<EchoTimeUiState>,
    transform: (ForegroundNewMediaSettings) -> ForegroundNewMediaSettings,
    persist: suspend () -> Unit,
) {
    val next = transform(state.value.foregroundNewMediaSettings)
    state.update { it.copy(foregroundNewMediaSettings = next) }
    // This runs only after the new value is in state, so if it fails the UI already shows settings
    // that were not saved.
    persist()
}
