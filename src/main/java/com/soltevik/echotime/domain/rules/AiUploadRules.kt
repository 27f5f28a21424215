/*
 * Checks an upload target before posting to it. The URL must use HTTPS and point either to one
 * fixed host or to a subdomain of a regional OSS endpoint. The signed form must carry a non-blank
 * value for each required OSS field.
 */
package com.soltevik.echotime.domain.rules

import java.net.URI

object AiUploadRules {

    fun isAllowedUploadUrl(url: String): Boolean {
        // A malformed URL yields false instead of throwing.
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        if (uri.scheme != "https") return false
        // Opaque or authority-less URIs have no host and are rejected.
        val host = uri.host ?: return false
        // The leading dot in the suffix means the bare endpoint domain itself is not accepted.
        return host == "uploads.sample-host.example" ||
            host.endsWith(".oss-cn-hangzhou.aliyuncs.com")
    }

    /**
     * Blank values count as missing, and names come back in RequiredOssFormFields order.
     */
    fun missingRequiredFormFields(formFields: Map<String, String>): List<String> =
        RequiredOssFormFields.filter { formFields[it].isNullOrBlank() }

    private val RequiredOssFormFields = listOf(
        "key",
        "policy",
        "x-oss-signature-version",
        "x-oss-credential",
        "x-oss-date",
        "x-oss-signature",
        "success_action_status",
        "content-type",
    )
}
