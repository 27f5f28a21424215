/*
 * Holds whether consent is required and already confirmed, with its version, data region and
 * notice text.
 */
package com.soltevik.echotime.data.ai

data class AiConsentStatus(
    val required: Boolean,
    val confirmed: Boolean,
    val consentVersion: Int,
    val dataRegion: String,
    val notice: String
)
