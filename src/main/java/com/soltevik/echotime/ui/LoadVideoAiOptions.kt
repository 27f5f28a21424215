/*
 * Gets the AI settings options for video through the same repository settingsOptions call used for
 * photos.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiRepository
import com.soltevik.echotime.data.ai.AiSettingsOptions

internal suspend fun loadVideoAiOptions(repository: AiRepository): AiSettingsOptions {
    return repository.settingsOptions()
}
