/*
 * Turns a beta policy JSON text into an AppBetaPolicy, reading both arrays through the
 * optObjectArray and optNullableLong helpers and filling a default for every absent field.
 */
package com.soltevik.echotime.data.update

import com.soltevik.echotime.domain.model.AppBetaDisabledVersionPolicy
import com.soltevik.echotime.domain.model.AppBetaPolicy
import com.soltevik.echotime.domain.model.AppBetaVersionPolicy
import org.json.JSONException
import org.json.JSONObject

object AppBetaPolicyJson {
    /**
     * Only the JSONObject constructor can throw, when the text is not a JSON object; every later
     * read uses an opt call with a fallback.
     */
    @Throws(JSONException::class)
    fun parse(json: String): AppBetaPolicy {
        val root = JSONObject(json)
        // For example, a versions entry holding only versionCode 12 gets status active,
        // allowUpdate true, no expiry and an empty message, while a disabled entry defaults
        // allowUpdate to false; entries whose versionCode is missing or not positive are dropped.
        return AppBetaPolicy(
            serverTimeMillis = root.optLong("serverTimeMillis", 0L),
            defaultMaxAgeDays = root.optInt("defaultMaxAgeDays", 7),
            versions = root.optObjectArray("versions").map { item ->
                AppBetaVersionPolicy(
                    versionCode = item.optInt("versionCode", 0),
                    status = item.optString("status").trim().ifBlank { "active" },
                    releaseAtMillis = item.optLong("releaseAtMillis", 0L),
                    expiresAtMillis = item.optNullableLong("expiresAtMillis"),
                    allowUpdate = item.optBoolean("allowUpdate", true),
                    message = item.optString("message").trim()
                )
            }.filter { it.versionCode > 0 },
            disabledVersions = root.optObjectArray("disabledVersionCodes").map { item ->
                AppBetaDisabledVersionPolicy(
                    versionCode = item.optInt("versionCode", 0),
                    allowUpdate = item.optBoolean("allowUpdate", false),
                    message = item.optString("message").trim()
                )
            }.filter { it.versionCode > 0 }
        )
    }
}
