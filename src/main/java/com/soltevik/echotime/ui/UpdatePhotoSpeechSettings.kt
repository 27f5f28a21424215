/*
 * Transforms the photo speech settings, shows the new value in the UI state at once, then saves it
 * through the settings repository.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.settings.SettingsRepository
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal suspend fun updatePhotoSpeechSettings(
    state: MutableStateFlow<EchoTimeUiState>,
    repository: SettingsRepository,
    transform: (MediaSpeechSettings) -> MediaSpeechSettings,
) {
    val next = transform(state.value.photoSpeechSettings)
    state.update { it.copy(photoSpeechSettings = next) }
    // The save comes after the state change, the reverse of the bottom-menu order, so a failing
    // save leaves the new value on screen.
    repository.setPhotoSpeechSettings(next)
}
