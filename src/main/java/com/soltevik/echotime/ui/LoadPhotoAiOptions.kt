/*
 * Gets the AI settings options for photos by calling the repository's settingsOptions.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiRepository
import com.soltevik.echotime.data.ai.AiSettingsOptions

internal suspend fun loadPhotoAiOptions(repository: AiRepository): AiSettingsOptions {
    return repository.settingsOptions()
}
