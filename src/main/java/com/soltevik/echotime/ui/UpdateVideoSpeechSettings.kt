/*
 * Transforms the current video speech settings, publishes them to state, then saves them through
 * the repository.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.MediaSpeechSettings
import kotlinx.coroutines.flow.update

internal suspend fun EchoTimeViewModel.updateVideoSpeechSettings(
    transform: (MediaSpeechSettings) -> MediaSpeechSettings
) {
    val settings = transform(_state.value.videoSpeechSettings)
    // The state changes first, so if the save throws, the unsaved value stays visible.
    _state.update { it.copy(videoSpeechSettings = settings) }
    settingsRepository.setVideoSpeechSettings(settings)
}
