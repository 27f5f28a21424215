/*
 * Sends the pending video AI consent's version, scope, provider and region to confirmConsent,
 * along with the account's user and device ids.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiConsentResponse
import com.soltevik.echotime.domain.rules.BillingAccountOperationScope

/**
 * It makes the same repository call as the photo consent path and returns its response.
 */
internal suspend fun EchoTimeViewModel.confirmPendingVideoAiConsentRequest(
    pending: PendingAiConsent,
    expectedAccount: BillingAccountOperationScope,
): AiConsentResponse = aiRepository.confirmConsent(
    consentVersion = pending.consentVersion,
    capabilityScope = pending.capabilityScope,
    expectedProviderScope = pending.providerScope,
    expectedDataRegion = pending.dataRegion,
    expectedUserId = expectedAccount.userId,
    expectedDeviceId = expectedAccount.deviceId,
)
