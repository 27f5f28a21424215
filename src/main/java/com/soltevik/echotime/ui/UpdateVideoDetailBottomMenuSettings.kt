/*
 * Transforms the current video detail bottom menu settings, saves them through the repository,
 * then publishes them to state.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.DetailBottomMenuSettings
import kotlinx.coroutines.flow.update

internal suspend fun EchoTimeViewModel.updateVideoDetailBottomMenuSettings(
    transform: (DetailBottomMenuSettings) -> DetailBottomMenuSettings
) {
    val settings = transform(_state.value.videoDetailBottomMenuSettings)
    // Saving comes before the state update, so a throwing save leaves the state untouched.
    settingsRepository.setVideoDetailBottomMenuSettings(settings)
    _state.update { it.copy(videoDetailBottomMenuSettings = settings) }
}
