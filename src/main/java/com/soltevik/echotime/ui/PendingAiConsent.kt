/*
 * Bundles an AI consent notice with its version, data region and scope lists; photo and video keys
 * and the video options are optional.
 */
package com.soltevik.echotime.ui

data class PendingAiConsent(
    val photoKey: String? = null,
    val videoKey: String? = null,
    val capability: String,
    val notice: String,
    val consentVersion: Int,
    val dataRegion: String,
    val capabilityScope: List<String>,
    val providerScope: List<String>,
    val videoModelOption: String? = null,
    val videoIncludeAudio: Boolean = false
)
