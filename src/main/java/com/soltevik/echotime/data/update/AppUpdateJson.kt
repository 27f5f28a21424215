/*
 * Turns manifest JSON into an AppUpdateManifest for one channel. It first checks the schema
 * version, application id and channel, then reads the fields and finally applies AppUpdateRules,
 * so only a manifest that passes every check is returned.
 */
package com.soltevik.echotime.data.update

import com.soltevik.echotime.domain.model.AppUpdateChannel
import com.soltevik.echotime.domain.model.AppUpdateManifest
import com.soltevik.echotime.domain.rules.AppUpdateRules
import org.json.JSONObject

internal object AppUpdateJson {
    fun parseManifest(
        json: String,
        channel: AppUpdateChannel,
    ): AppUpdateManifest {
        val root = JSONObject(json)
        // A mismatch fails require and a missing key throws from the JSON getters, so callers get
        // an exception and never a partial manifest.
        require(root.getInt("schemaVersion") == 1)
        require(root.getString("applicationId") == "com.soltevik.echotime")
        require(root.getString("channel") == channel.wireValue)

        // Only notes and forceUpdate are optional; they default to an empty list and false.
        val manifest = AppUpdateManifest(
            versionCode = root.getInt("versionCode"),
            versionName = root.getString("versionName"),
            releaseDate = root.getString("releaseDate"),
            apkUrl = root.getString("apkUrl"),
            apkSha256 = root.getString("apkSha256"),
            apkSizeBytes = root.getLong("apkSizeBytes"),
            notes = root.stringArray("notes"),
            forceUpdate = root.optBoolean("forceUpdate", false),
        )
        // A failure here throws IllegalArgumentException.
        require(AppUpdateRules.isValidManifest(manifest))
        return manifest
    }
}
