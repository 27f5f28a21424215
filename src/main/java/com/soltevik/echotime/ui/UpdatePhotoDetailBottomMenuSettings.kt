/*
 * Changes the photo detail bottom-menu settings by transforming the current value, saving it
 * through the settings repository, and then updating the UI state.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.settings.SettingsRepository
import com.soltevik.echotime.domain.model.DetailBottomMenuSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal suspend fun updatePhotoDetailBottomMenuSettings(
    state: MutableStateFlow<EchoTimeUiState>,
    repository: SettingsRepository,
    transform: (DetailBottomMenuSettings) -> DetailBottomMenuSettings,
) {
    val next = transform(state.value.photoDetailBottomMenuSettings)
    // Persisted first; the UI state only changes once saving has completed.
    repository.setPhotoDetailBottomMenuSettings(next)
    // If the save throws, this line is never reached and the UI keeps the old settings.
    state.update { it.copy(photoDetailBottomMenuSettings = next) }
}
