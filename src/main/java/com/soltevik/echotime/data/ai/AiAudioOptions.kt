/*
 * Two flags: whether audio is supported, and whether it starts enabled.
 */
package com.soltevik.echotime.data.ai

data class AiAudioOptions(
    val supported: Boolean,
    val defaultEnabled: Boolean
)
