/*
 * Validates a server prepare-task response against what the caller requested and returns true only
 * when every check passes. The capability decides which upload modes are allowed and, together
 * with the response mode, which transport string the response must carry. The includeAudio flag
 * decides which output keys the uploads map must hold. All expiry checks compare against the
 * nowMillis passed in.
 */
package com.soltevik.echotime.data.ai

internal object AiPrepareResponseRules {
    /** Checks that a prepare response matches the expected capability, upload mode, transport, outputs and expiry times. */
    fun isConsistent(
        response: AiPrepareTaskResponse,
        expectedCapability: String,
        includeAudio: Boolean,
        nowMillis: Long
    ): Boolean {
        val responseMode = response.uploadMode.trim().lowercase()
        // "video.describe" accepts only the post-policy mode, and every other capability accepts
        // both modes.
        val allowedModes = when (expectedCapability) {
            "video.describe" -> setOf("oss_post_policy")
            else -> setOf("server_multipart", "oss_post_policy")
        }
        // For example, "oss_post_policy" with "photo.describe" falls through to "OSS_CDN_URL",
        // while "server_multipart" with an unlisted capability gives null, so the transport check
        // fails.
        val expectedTransport = when {
            responseMode == "server_multipart" &&
                expectedCapability == "photo.describe" -> "MEDIA_SIGNED_URL"
            responseMode == "server_multipart" &&
                expectedCapability == "photo.ocr" -> "MEDIA_INTERNAL_READ"
            responseMode == "oss_post_policy" &&
                expectedCapability == "photo.ocr" -> "OSS_INTERNAL_READ"
            responseMode == "oss_post_policy" -> "OSS_CDN_URL"
            else -> null
        }
        val requiredOutput = if (expectedCapability == "video.describe") "video" else "image"
        // With includeAudio true and "photo.ocr", the uploads keys must be exactly {"image",
        // "audio"}.
        val expectedOutputs = buildSet {
            add(requiredOutput)
            if (includeAudio) add("audio")
        }
        // The primary plan and every mapped plan must each have a non-blank URL and expire exactly
        // at uploadPlanExpiresAt.
        val plans = buildList {
            add(response.upload)
            addAll(response.uploads.values)
        }
        return response.taskId.isNotBlank() &&
            response.status.trim().lowercase() == "prepared" &&
            response.capability.trim() == expectedCapability &&
            responseMode in allowedModes &&
            response.transportMode.trim().uppercase() == expectedTransport &&
            response.uploads.keys == expectedOutputs &&
            response.uploads[requiredOutput] == response.upload &&
            response.uploadPlanExpiresAt > nowMillis &&
            response.reservationExpiresAt > nowMillis &&
            response.uploadPlanExpiresAt <= response.reservationExpiresAt &&
            plans.all {
                it.url.isNotBlank() &&
                    it.expiresAt == response.uploadPlanExpiresAt &&
                    it.expiresAt <= response.reservationExpiresAt
            }
    }
}
