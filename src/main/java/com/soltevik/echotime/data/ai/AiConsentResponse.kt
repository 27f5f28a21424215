/*
 * Records one confirmed consent by its id, version number and confirmation time.
 */
package com.soltevik.echotime.data.ai

data class AiConsentResponse(
    val consentId: String,
    val consentVersion: Int,
    val confirmedAt: Long
)
