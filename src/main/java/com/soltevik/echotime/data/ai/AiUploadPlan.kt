/*
 * Immutable value pairing an upload URL and object key with an expiry time and form fields.
 */
package com.soltevik.echotime.data.ai

data class AiUploadPlan(
    val url: String,
    val objectKey: String,
    val expiresAt: Long,
    val formFields: Map<String, String>
)
