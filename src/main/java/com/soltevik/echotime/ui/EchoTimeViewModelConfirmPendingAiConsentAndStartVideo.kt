/*
 * Passes the same four pending consent fields to aiRepository.confirmConsent as the non-video
 * form, and returns the repository's consent response unchanged.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiConsentResponse

suspend fun EchoTimeViewModel.confirmPendingAiConsentAndStartVideo(pending: PendingAiConsent): AiConsentResponse =
    aiRepository.confirmConsent(
        consentVersion = pending.consentVersion,
        capabilityScope = pending.capabilityScope,
        providerScope = pending.providerScope,
        dataRegion = pending.dataRegion,
    )
