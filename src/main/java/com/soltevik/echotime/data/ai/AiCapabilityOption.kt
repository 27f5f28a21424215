/*
 * Describes one capability with its display name, enabled flag and provider; model options default
 * to an empty list and audio options to null.
 */
package com.soltevik.echotime.data.ai

data class AiCapabilityOption(
    val capability: String,
    val displayName: String,
    val enabled: Boolean,
    val provider: String,
    val modelOptions: List<AiModelOption> = emptyList(),
    val audioOptions: AiAudioOptions? = null
)
