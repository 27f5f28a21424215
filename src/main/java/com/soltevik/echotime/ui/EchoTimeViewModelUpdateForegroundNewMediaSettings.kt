/*
 * Applies the transform to the current foreground new-media settings and shows the result in the
 * state at once. The caller's persist step then runs, and what it saves is up to the caller.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.ForegroundNewMediaSettings
import kotlinx.coroutines.flow.update

internal suspend fun EchoTimeViewModel.applyForegroundNewMediaSettings(
    transform: (ForegroundNewMediaSettings) -> ForegroundNewMediaSettings,
    persist: suspend () -> Unit,
) {
    val updated = transform(_state.value.foregroundNewMediaSettings)
    _state.update { it.copy(foregroundNewMediaSettings = updated) }
    persist()
}
