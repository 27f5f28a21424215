/*
 * Holds the account server constants and the client-side checks for API URLs, login form input and
 * the SMS code request button.
 */
package com.soltevik.echotime.domain.rules

import java.net.URI

object AccountServerRules {
    const val SERVER_BASE_URL = "https://api.sample-host.example"
    const val SMS_REQUEST_COOLDOWN_SECONDS = 60
    private const val API_HOST = "api.sample-host.example"
    private const val API_PATH_PREFIX = "/api/v1/"

    fun isAllowedApiUrl(url: String): Boolean {
        // Unparseable input makes URI throw, which runCatching turns into false; a URL passes only
        // with https, exactly the API host, and a path under the versioned prefix.
        val parsed = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        return parsed.scheme == "https" && parsed.host == API_HOST && parsed.path.startsWith(API_PATH_PREFIX)
    }

    fun phoneInputError(phone: String): String? =
        if (phone.trim().isEmpty()) "请输入手机号" else null

    fun codeInputError(code: String): String? =
        if (code.trim().isEmpty()) "请输入验证码" else null

    fun nicknameInputError(nickname: String): String? {
        val trimmed = nickname.trim()
        // The limit applies to the trimmed text, so surrounding spaces never count toward the 120
        // characters.
        if (trimmed.length > 120) return "昵称不能超过120个字符"
        if (trimmed.any { it.isISOControl() }) return "昵称不能包含控制字符"
        return null
    }

    fun smsRequestButtonText(isRequesting: Boolean, cooldownSeconds: Int, hasRequested: Boolean): String =
        when {
            isRequesting -> "发送中"
            cooldownSeconds > 0 -> "${cooldownSeconds}秒后重新获取"
            hasRequested -> "重新获取"
            else -> "获取验证码"
        }

    fun isSmsRequestButtonEnabled(isRequesting: Boolean, cooldownSeconds: Int): Boolean =
        !isRequesting && cooldownSeconds <= 0
}
