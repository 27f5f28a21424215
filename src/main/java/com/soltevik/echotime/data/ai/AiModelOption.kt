package com.soltevik.echotime.data.ai

/**
 * One model choice of a capability; default marks the one preselected.
 */
data class AiModelOption(
    val id: String,
    val displayName: String,
    val default: Boolean
)
