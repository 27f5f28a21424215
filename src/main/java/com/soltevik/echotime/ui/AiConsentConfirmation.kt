/*
 * Confirms a pending AI consent through aiRepository.confirmConsent, pairing its version,
 * capability, provider and region with the expected user and device ids.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiConsentResponse
import com.soltevik.echotime.domain.rules.BillingAccountOperationScope

/**
 * The repository response is returned as is; no view model state changes here.
 */
internal suspend fun EchoTimeViewModel.confirmPendingAiConsentRequest(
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
