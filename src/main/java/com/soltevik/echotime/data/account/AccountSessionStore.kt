/*
 * Keeps the signed-in session in private SharedPreferences and returns it only when every field is
 * present and the beta gate still accepts its refresh-token age. save stamps when a refresh token
 * was stored, and load checks that time and clears the session if the gate rejects it. A separate
 * device key is generated once and survives clear, which leaves that key untouched.
 */
package com.soltevik.echotime.data.account

import android.content.Context
import com.soltevik.echotime.domain.rules.BetaAccessGateRules
import java.util.UUID

class AccountSessionStore(
    context: Context
) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(): AccountSession? {
        // Any blank or missing field makes load return null without clearing what is stored.
        val userId = preferences.getString(KEY_USER_ID, null)?.takeIf { it.isNotBlank() } ?: return null
        val deviceId = preferences.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() } ?: return null
        val accessToken = preferences.getString(KEY_ACCESS_TOKEN, null)?.takeIf { it.isNotBlank() } ?: return null
        val refreshToken = preferences.getString(KEY_REFRESH_TOKEN, null)?.takeIf { it.isNotBlank() } ?: return null
        val expiresAt = preferences.getLong(KEY_EXPIRES_AT, 0L)
        // A missing expiry reads as 0, so it and any non-positive value count as no session.
        if (expiresAt <= 0) return null
        val refreshTokenSavedAt = preferences.getLong(KEY_REFRESH_TOKEN_SAVED_AT, 0L)
        val now = System.currentTimeMillis()
        if (!BetaAccessGateRules.isLocalRefreshSessionUsable(refreshTokenSavedAt, now)) {
            clear()
            return null
        }
        // A session stored without a saved-at time, once accepted, is stamped now, so later loads
        // measure its age from this first load.
        if (refreshTokenSavedAt == 0L) {
            preferences.edit().putLong(KEY_REFRESH_TOKEN_SAVED_AT, now).apply()
        }
        return AccountSession(
            userId = userId,
            deviceId = deviceId,
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAt = expiresAt
        )
    }

    fun save(session: AccountSession) {
        preferences.edit()
            .putString(KEY_USER_ID, session.userId)
            .putString(KEY_DEVICE_ID, session.deviceId)
            .putString(KEY_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_REFRESH_TOKEN, session.refreshToken)
            .putLong(KEY_EXPIRES_AT, session.expiresAt)
            .putLong(KEY_REFRESH_TOKEN_SAVED_AT, System.currentTimeMillis())
            .apply()
    }

    fun deviceKey(): String {
        preferences.getString(KEY_DEVICE_KEY, null)
            ?.takeIf(::isUsableDeviceKey)
            ?.let { return it }

        // A missing or unusable stored key is replaced by a random UUID, stored for later calls.
        return UUID.randomUUID().toString()
            .also { preferences.edit().putString(KEY_DEVICE_KEY, it).apply() }
    }

    fun clear() {
        preferences.edit()
            .remove(KEY_USER_ID)
            .remove(KEY_DEVICE_ID)
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_REFRESH_TOKEN_SAVED_AT)
            .apply()
    }
}

/**
 * Accepts non-blank keys of at most 200 characters with no control characters, so a 36-character
 * UUID always passes.
 */
private fun isUsableDeviceKey(deviceKey: String): Boolean {
    return deviceKey.isNotBlank() && deviceKey.length <= 200 && deviceKey.none(Char::isISOControl)
}

private const val PREFERENCES_NAME = "echotime_account_session"

private const val KEY_USER_ID = "user_id"

private const val KEY_DEVICE_ID = "device_id"

private const val KEY_DEVICE_KEY = "device_key"

private const val KEY_ACCESS_TOKEN = "access_token"

private const val KEY_REFRESH_TOKEN = "refresh_token"

private const val KEY_EXPIRES_AT = "expires_at"

private const val KEY_REFRESH_TOKEN_SAVED_AT = "refresh_token_saved_at"
