/*
 * Confirms AI consent by forwarding the pending consent's version, capability scope, provider
 * scope and data region to aiRepository, and returns its response.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiConsentResponse

suspend fun EchoTimeViewModel.confirmPendingAiConsentAndStart(pending: PendingAiConsent): AiConsentResponse =
    aiRepository.confirmConsent(
        consentVersion = pending.consentVersion,
        capabilityScope = pending.capabilityScope,
        providerScope = pending.providerScope,
        dataRegion = pending.dataRegion,
    )
