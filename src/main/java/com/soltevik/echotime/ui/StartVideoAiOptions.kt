/*
 * Fetches AI settings options for a video run, using the expected account's user and device ids.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiSettingsOptions
import com.soltevik.echotime.domain.rules.BillingAccountOperationScope

internal suspend fun EchoTimeViewModel.videoAiOptions(
    expectedAccount: BillingAccountOperationScope
): AiSettingsOptions {
    return aiRepository.settingsOptions(expectedAccount.userId, expectedAccount.deviceId)
}
