/*
 * Groups the AI enabled flag, retention mode, capability options and consent status into one
 * immutable value.
 */
package com.soltevik.echotime.data.ai

data class AiSettingsOptions(
    val enabled: Boolean,
    val retentionMode: String,
    val capabilities: List<AiCapabilityOption>,
    val consent: AiConsentStatus
)
