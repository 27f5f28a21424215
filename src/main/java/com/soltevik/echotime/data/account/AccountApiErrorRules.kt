/*
 * Classifies an AccountApiException by its trimmed, lowercased error code and its HTTP status. A
 * code in the known non-auth set rules out both refresh and session clearing whatever the status.
 * A missing or unknown code falls back on the status.
 */
package com.soltevik.echotime.data.account

object AccountApiErrorRules {
    /**
     * For example, a null or unknown code such as "foo" with 401 gives true, "forbidden" gives
     * false at any status, and "ai_timeout" with 401 gives false.
     */
    fun shouldAttemptTokenRefresh(error: AccountApiException): Boolean {
        val code = error.normalizedCode()
        return code == "unauthorized" ||
            code !in AuthErrorCodes && code !in KnownNonAuthErrorCodes && error.statusCode == 401
    }

    /**
     * Both auth codes clear the session at any status; a missing or unknown code clears on 401 or
     * 403, so "rate_limited" with 403 keeps the session.
     */
    fun shouldClearLocalSession(error: AccountApiException): Boolean {
        val code = error.normalizedCode()
        return code in AuthErrorCodes ||
            code !in KnownNonAuthErrorCodes && error.statusCode.let { statusCode ->
                statusCode == 401 || statusCode == 403
            }
    }

    /**
     * Message shown for a billing or service error: chosen from the code and status only, never
     * the server's own text.
     */
    fun publicMessage(errorCode: String?, statusCode: Int?): String {
        val code = errorCode?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        // Branch order decides overlaps: "rate_limited" with status 503 gets the rate message, and
        // a 401 with "billing_insufficient_points" gets the login message.
        return when {
            code in AuthErrorCodes || statusCode == 401 -> "登录状态已失效，请重新登录。"
            code == "billing_insufficient_points" -> "时光点余额不足。"
            code == "rate_limited" || statusCode == 429 -> "请求过于频繁，请稍后重试。"
            statusCode != null && statusCode >= 500 -> "服务暂时不可用，请稍后重试。"
            else -> "请求失败，请稍后重试。"
        }
    }

    private fun AccountApiException.normalizedCode(): String? {
        return errorCode?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    }

    private val AuthErrorCodes = setOf(
        "unauthorized",
        "forbidden"
    )

    private val KnownNonAuthErrorCodes = setOf(
        "bad_request",
        "not_found",
        "rate_limited",
        "upstream_error",
        "sms_too_frequent",
        "sms_phone_daily_limit",
        "sms_ip_daily_limit",
        "sms_device_daily_limit",
        "sms_send_failed",
        "verification_code_invalid",
        "phone_already_bound",
        "account_delete_confirmation_required",
        "admin_login_rate_limited",
        "ai_disabled",
        "ai_access_denied",
        "ai_consent_required",
        "ai_unsupported_capability",
        "ai_unsupported_media_type",
        "ai_media_too_large",
        "ai_task_expired",
        "ai_task_state_invalid",
        "ai_upload_failed",
        "ai_rate_limited",
        "ai_daily_limit",
        "ai_provider_unavailable",
        "ai_provider_auth_failed",
        "ai_content_rejected",
        "ai_timeout",
        "ai_bad_request"
    )
}
