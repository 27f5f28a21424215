/*
 * Transforms the video speech settings and marks them edited. The state is updated before saving,
 * so the state shows the change even if saving fails.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.MediaSpeechSettings
import kotlinx.coroutines.flow.update

internal suspend fun EchoTimeViewModel.applyVideoSpeechSettings(
    transform: (MediaSpeechSettings) -> MediaSpeechSettings,
) {
    val updated = transform(_state.value.videoSpeechSettings)
    hasEditedVideoSpeechSettings = true
    _state.update { it.copy(videoSpeechSettings = updated) }
    settingsRepository.setVideoSpeechSettings(updated)
}
