/*
 * Copies account profile fields into the UI state, and tests whether a named AI capability is
 * switched on in the settings options.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountProfile
import com.soltevik.echotime.data.ai.AiSettingsOptions

private const val AI_STAGE_RETRY_ATTEMPTS = 2

/**
 * The lastLoginIp and lastUsedIp values are copied unchanged into the fields whose names end in
 * Masked.
 */
internal fun EchoTimeUiState.withAccountProfile(profile: AccountProfile): EchoTimeUiState =
    copy(
        accountId = profile.userId,
        accountStatus = profile.status,
        nickname = profile.nickname,
        phoneMasked = profile.phoneMasked,
        lastLoginIpMasked = profile.lastLoginIp,
        lastUsedIpMasked = profile.lastUsedIp,
        lastUsedAt = profile.lastUsedAt,
    )

/**
 * Returns false when capabilities is empty; if several entries share the same capability, one
 * enabled entry is enough.
 */
internal fun AiSettingsOptions.isCapabilityEnabled(capability: String): Boolean =
    this.capabilities.any { it.capability == capability && it.enabled }
