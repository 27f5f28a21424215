/*
 * Transforms the video detail menu settings and saves them, updating the state only afterwards, so
 * a failing save leaves the shown menu unchanged.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.DetailBottomMenuSettings
import kotlinx.coroutines.flow.update

internal suspend fun EchoTimeViewModel.applyVideoDetailBottomMenuSettings(transform: (DetailBottomMenuSettings) -> DetailBottomMenuSettings) {
    val updated = transform(_state.value.videoDetailBottomMenuSettings)
    settingsRepository.setVideoDetailBottomMenuSettings(updated)
    _state.update { state ->
        state.copy(videoDetailBottomMenuSettings = updated)
    }
}
