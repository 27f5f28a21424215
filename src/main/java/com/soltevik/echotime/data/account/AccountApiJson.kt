/*
 * Builds the JSON request bodies for the account endpoints and turns their responses into
 * AccountSession, AccountProfile, AccountDevice and AccountApiError values. Builders trim
 * user-entered text, but tokens are sent exactly as given. Parsers read required fields with
 * getString or getLong, so a missing or malformed field throws JSONException to the caller.
 * Optional fields go through the private extensions at the end, which map a missing key, a JSON
 * null or blank text to null. parseError is the one parser that never throws.
 */
package com.soltevik.echotime.data.account

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Used both when an error body cannot be parsed and when its message is empty after trimming.
 */
private const val DEFAULT_ERROR_MESSAGE = "连接服务器失败。"

object AccountApiJson {

    fun smsRequestBody(phone: String, deviceKey: String): String {
        return JSONObject()
            .put("phone", phone.trim())
            .put("deviceKey", deviceKey.trim())
            .toString()
    }

    fun phoneChangeSmsRequestBody(phone: String, deviceKey: String): String {
        return JSONObject()
            .put("phone", phone.trim())
            .put("deviceKey", deviceKey.trim())
            .toString()
    }

    fun accountDeleteSmsRequestBody(deviceKey: String): String {
        return JSONObject()
            .put("deviceKey", deviceKey.trim())
            .toString()
    }

    fun smsLoginBody(
        phone: String,
        code: String,
        deviceName: String,
        appVersion: String,
    ): String {
        // Blank device name or version is replaced with a placeholder, so the server always
        // receives non-empty values for these keys.
        return JSONObject()
            .put("phone", phone.trim())
            .put("code", code.trim())
            .put("platform", "android")
            .put("deviceName", deviceName.trim().ifBlank { "Android" })
            .put("appVersion", appVersion.trim().ifBlank { "unknown" })
            .toString()
    }

    fun refreshBody(refreshToken: String): String {
        // The token is not trimmed, unlike the user-entered fields in the other builders.
        return JSONObject()
            .put("refreshToken", refreshToken)
            .toString()
    }

    @Throws(JSONException::class)
    fun logoutBody(refreshToken: String): String {
        return JSONObject()
            .put("refreshToken", refreshToken)
            .toString()
    }

    fun updateNicknameBody(nickname: String?): String {
        // org.json drops a key put with a Kotlin null, so JSONObject.NULL is needed to send an
        // explicit "nickname": null.
        return JSONObject()
            .put("nickname", nickname?.trim() ?: JSONObject.NULL)
            .toString()
    }

    fun changePhoneBody(phone: String, code: String): String {
        return JSONObject()
            .put("phone", phone.trim())
            .put("code", code.trim())
            .toString()
    }

    fun deleteAccountBody(code: String, confirmed: Boolean): String {
        return JSONObject()
            .put("code", code.trim())
            .put("confirmed", confirmed)
            .toString()
    }

    /**
     * Throws JSONException if any of the five fields is missing or the text is not a JSON object.
     */
    fun parseLoginResponse(json: String): AccountSession {
        val root = JSONObject(json)
        return AccountSession(
            userId = root.getString("userId"),
            deviceId = root.getString("deviceId"),
            accessToken = root.getString("accessToken"),
            refreshToken = root.getString("refreshToken"),
            expiresAt = root.getLong("expiresAt"),
        )
    }

    fun parseRefreshResponse(json: String, current: AccountSession): AccountSession {
        val root = JSONObject(json)
        // userId and deviceId are kept from the current session; only the token fields and expiry
        // are replaced.
        return current.copy(
            accessToken = root.getString("accessToken"),
            refreshToken = root.getString("refreshToken"),
            expiresAt = root.getLong("expiresAt"),
        )
    }

    fun parseMeResponse(json: String): AccountProfile {
        val root = JSONObject(json)
        // optString returns an empty string for a missing key, so a missing or blank status
        // becomes "UNKNOWN".
        return AccountProfile(
            userId = root.getString("userId"),
            status = root.optString("status").ifBlank { "UNKNOWN" },
            nickname = root.optStringOrNull("nickname")?.ifBlank { null },
            phoneMasked = root.optStringOrNull("phoneMasked"),
            lastLoginIp = root.optStringOrNull("lastLoginIp"),
            lastUsedIp = root.optStringOrNull("lastUsedIp"),
            lastUsedAt = root.optLongOrNull("lastUsedAt"),
        )
    }

    fun parseDevicesResponse(json: String): List<AccountDevice> {
        val array = JSONArray(json)
        return buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped, but an object without "id" throws and
                // aborts the whole list. A missing lastSeenAt becomes 0.
                val item = array.optJSONObject(index) ?: continue
                add(
                    AccountDevice(
                        id = item.getString("id"),
                        platform = item.optString("platform").ifBlank { "unknown" },
                        deviceName = item.optString("deviceName").ifBlank { "unknown" },
                        appVersion = item.optString("appVersion").ifBlank { "unknown" },
                        lastSeenAt = item.optLong("lastSeenAt", 0L),
                        revokedAt = item.optLongOrNull("revokedAt"),
                    ),
                )
            }
        }
    }

    fun parseError(json: String): AccountApiError {
        // Any failure, for example an empty body where JSONObject("") throws, yields a null code
        // and the default message.
        return runCatching {
            val root = JSONObject(json)
            AccountApiError(
                code = root.optString("code").trim().ifEmpty { null },
                message = root.optString("message").trim().ifEmpty { DEFAULT_ERROR_MESSAGE },
            )
        }.getOrElse { AccountApiError(code = null, message = DEFAULT_ERROR_MESSAGE) }
    }

    fun parseErrorMessage(json: String): String = parseError(json).message
}

private fun JSONObject.optStringOrNull(name: String): String? {
    // isNull is true for both an absent key and a JSON null; whitespace-only text such as "  "
    // also ends as null after the trim.
    if (isNull(name)) return null
    return optString(name).trim().ifEmpty { null }
}

private fun JSONObject.optLongOrNull(name: String): Long? {
    if (isNull(name)) return null
    // A present but non-numeric value makes optLong return 0, not null.
    return optLong(name)
}
