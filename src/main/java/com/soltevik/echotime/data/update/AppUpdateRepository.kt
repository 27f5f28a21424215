/*
 * Checks for, downloads and verifies app updates, and enforces a beta access policy that can block
 * the app or its updates. checkForUpdate works out an effective beta decision first, from a block
 * stored for this version code, then the remote policy or its cached copy. Only after that does it
 * fetch latest.json and the optional history and filter them through AppUpdateRules.
 * downloadUpdate then fetches the APK with resumable, retried range requests, checks its SHA-256,
 * and requires the package name and signing certificates to match the installed app. The policy
 * cache and the offline block share one private SharedPreferences file.
 */
package com.soltevik.echotime.data.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.soltevik.echotime.domain.model.AppBetaAccessDecision
import com.soltevik.echotime.domain.model.AppBetaBlockReason
import com.soltevik.echotime.domain.model.AppUpdateHistoryItem
import com.soltevik.echotime.domain.model.AppUpdateManifest
import com.soltevik.echotime.domain.rules.AppBetaPolicyRules
import com.soltevik.echotime.domain.rules.AppUpdateRules
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no mutable state in memory; everything that lasts between calls lives in
 * betaPolicyPreferences or in the cache directory's updates folder.
 */
class AppUpdateRepository(
    private val context: Context
) {
    /**
     * Stores both the last fetched policy text with its fetch time and the offline block keyed by
     * version code.
     */
    private val betaPolicyPreferences = context.getSharedPreferences(BetaPolicyPreferences, Context.MODE_PRIVATE)

    suspend fun loadBundledHistory(): List<AppUpdateHistoryItem> = withContext(Dispatchers.IO) {
        // A missing asset or malformed JSON both fall back to an empty list, so callers never see
        // an exception from here.
        runCatching {
            context.assets.open("update_history_android.json")
                .bufferedReader()
                .use { parseHistory(it.readText()) }
        }.getOrDefault(emptyList())
    }

    /**
     * With betaAccessEnforced false, the policy and stored block are skipped and the decision
     * defaults to Active. Any Throwable thrown inside becomes Failed via
     * AppUpdateRules.checkFailureMessage.
     */
    suspend fun checkForUpdate(currentVersionCode: Int, betaAccessEnforced: Boolean = true): AppUpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            // A block stored for this exact version code takes precedence over a freshly evaluated
            // decision unless a remote policy clears or replaces it below.
            var persistedOfflineBlock = if (betaAccessEnforced) loadPersistedOfflineBlock(currentVersionCode) else null
            val betaPolicyLoad = if (betaAccessEnforced) loadBetaPolicy() else null
            val betaPolicy = betaPolicyLoad?.policy
            val betaDecision = if (betaPolicyLoad != null && betaPolicy != null) {
                AppBetaPolicyRules.evaluate(
                    policy = betaPolicy,
                    currentVersionCode = currentVersionCode
                )
            } else {
                null
            }
            // A freshly fetched policy replaces any stored offline block; a cached one can only add to it.
            if (betaAccessEnforced && betaPolicyLoad != null && betaPolicyLoad.remote) {
                if (betaDecision != null && AppBetaPolicyRules.shouldPersistOfflineBlock(betaDecision)) {
                    // The cast holds only because shouldPersistOfflineBlock is trusted to return
                    // true just for Blocked decisions.
                    persistOfflineBlock(currentVersionCode, betaDecision as AppBetaAccessDecision.Blocked)
                    persistedOfflineBlock = betaDecision
                } else {
                    clearPersistedOfflineBlock(currentVersionCode)
                    persistedOfflineBlock = null
                }
            } else if (betaDecision != null && AppBetaPolicyRules.shouldPersistOfflineBlock(betaDecision)) {
                persistOfflineBlock(currentVersionCode, betaDecision as AppBetaAccessDecision.Blocked)
                persistedOfflineBlock = betaDecision
            }
            // Precedence is stored block, then evaluated policy, then Active when no policy could
            // be loaded at all.
            val effectiveBetaDecision: AppBetaAccessDecision =
                persistedOfflineBlock ?: betaDecision ?: AppBetaAccessDecision.Active
            // A block that forbids updating returns before any manifest request is made.
            if (effectiveBetaDecision is AppBetaAccessDecision.Blocked && !effectiveBetaDecision.allowUpdate) {
                return@withContext blockedUpdateResult(
                    decision = effectiveBetaDecision,
                    manifest = null,
                    currentVersionCode = currentVersionCode
                )
            }
            // Failure is tolerated here because a block that allows updating can still be reported
            // without a manifest.
            val manifestResult = runCatching {
                val manifestText = getText("https://updates.example/update/android/latest.json")
                parseManifest(manifestText)
            }.getOrNull()
            if (effectiveBetaDecision is AppBetaAccessDecision.Blocked) {
                return@withContext blockedUpdateResult(
                    decision = effectiveBetaDecision,
                    manifest = manifestResult,
                    currentVersionCode = currentVersionCode
                )
            }
            // A null manifest throws IllegalStateException, which the outer catch turns into a
            // Failed result.
            val manifest = checkNotNull(manifestResult) { "Unexpected update response" }
            // The APK URL is checked against the allowlist before anything is compared or
            // downloaded; a rejected URL gives a fixed user-facing failure message.
            if (!AppUpdateRules.isAllowedApkUrl(manifest.apkUrl)) {
                return@withContext AppUpdateCheckResult.Failed(
                    message = "更新配置异常，请稍后重试。"
                )
            }
            if (!AppUpdateRules.isUpdateAvailable(currentVersionCode, manifest.versionCode)) {
                return@withContext AppUpdateCheckResult.NoUpdate
            }

            // A history URL that is absent, not allowlisted, unreachable or malformed all yield an
            // empty history rather than failing the check.
            val history = manifest.historyUrl
                ?.takeIf { AppUpdateRules.isAllowedUpdateHistoryUrl(it) }
                ?.let { historyUrl ->
                    runCatching {
                        val historyText = getText(historyUrl)
                        parseHistory(historyText)
                    }.getOrDefault(emptyList())
                }
                .orEmpty()

            // historyBetween narrows the fetched history to the versions between the installed and
            // remote version codes.
            AppUpdateCheckResult.Available(
                manifest = manifest,
                history = AppUpdateRules.historyBetween(
                    currentVersionCode = currentVersionCode,
                    remoteVersionCode = manifest.versionCode,
                    history = history
                )
            )
        } catch (error: Throwable) {
            AppUpdateCheckResult.Failed(AppUpdateRules.checkFailureMessage(error))
        }
    }

    /**
     * latest.json whatever its version, for reinstalling the current one; null when it cannot be
     * fetched or read. It is read only after checkForUpdate, which applies the beta policy.
     */
    suspend fun loadLatestManifest(): AppUpdateManifest? = withContext(Dispatchers.IO) {
        // Uses AppUpdateRules.UPDATE_METADATA_URL, and any fetch or parse error becomes null.
        runCatching { parseManifest(getText(AppUpdateRules.UPDATE_METADATA_URL)) }.getOrNull()
    }

    /**
     * Blocked results drop the manifest and history whenever updating is not allowed, no manifest
     * was fetched, or its APK URL is not allowlisted.
     */
    private fun blockedUpdateResult(
        decision: AppBetaAccessDecision.Blocked,
        manifest: AppUpdateManifest?,
        currentVersionCode: Int
    ): AppUpdateCheckResult {
        if (!decision.allowUpdate || manifest == null || !AppUpdateRules.isAllowedApkUrl(manifest.apkUrl)) {
            return AppUpdateCheckResult.Blocked(
                message = decision.message,
                allowUpdate = decision.allowUpdate,
                manifest = null,
                history = emptyList()
            )
        }

        // History is fetched here even when the manifest is not newer. In that case only the
        // manifest is withheld below.
        val history = manifest.historyUrl
            ?.takeIf { AppUpdateRules.isAllowedUpdateHistoryUrl(it) }
            ?.let { historyUrl ->
                runCatching {
                    val historyText = getText(historyUrl)
                    parseHistory(historyText)
                }.getOrDefault(emptyList())
            }
            .orEmpty()

        return AppUpdateCheckResult.Blocked(
            message = decision.message,
            allowUpdate = decision.allowUpdate,
            manifest = manifest.takeIf { AppUpdateRules.isUpdateAvailable(currentVersionCode, manifest.versionCode) },
            history = AppUpdateRules.historyBetween(
                currentVersionCode = currentVersionCode,
                remoteVersionCode = manifest.versionCode,
                history = history
            )
        )
    }

    suspend fun downloadUpdate(
        manifest: AppUpdateManifest,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit
    ): AppUpdateDownloadResult = withContext(Dispatchers.IO) {
        // Rechecked here because callers may pass a manifest that did not come through
        // checkForUpdate.
        if (!AppUpdateRules.isAllowedApkUrl(manifest.apkUrl)) {
            return@withContext AppUpdateDownloadResult.Failed("更新配置异常，请稍后重试。")
        }

        val targetDir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Every earlier .apk in the updates folder is removed first, so at most one downloaded
        // package stays in the cache.
        targetDir.listFiles()
            ?.filter { it.isFile && it.extension.equals("apk", ignoreCase = true) }
            ?.forEach { it.delete() }
        // The file name comes from versionName, so two manifests with the same versionName write
        // to the same path.
        val target = File(targetDir, "echotime-${manifest.versionName}.apk")

        try {
            downloadFile(manifest, target, onProgress)

            // The hash is checked before the package contents, so a mismatched file is never
            // handed to PackageManager.
            val actualSha256 = sha256(target)
            if (!AppUpdateRules.sha256Matches(manifest.apkSha256, actualSha256)) {
                target.delete()
                return@withContext AppUpdateDownloadResult.Failed(
                    AppUpdateRules.packageValidationFailureMessage()
                )
            }
            if (!verifyPackageNameAndSignature(target)) {
                target.delete()
                return@withContext AppUpdateDownloadResult.Failed(
                    AppUpdateRules.signatureValidationFailureMessage()
                )
            }

            AppUpdateDownloadResult.Ready(target.absolutePath)
        } catch (error: CancellationException) {
            target.delete()
            throw error
        } catch (error: AppUpdateValidationException) {
            target.delete()
            AppUpdateDownloadResult.Failed(error.userMessage)
        } catch (error: Throwable) {
            target.delete()
            AppUpdateDownloadResult.Failed("更新下载失败，请稍后重试。")
        }
    }

    private fun getText(url: String): String {
        // Only URLs accepted by one of the three allowlists are ever opened; anything else throws
        // IllegalStateException.
        check(
            AppUpdateRules.isAllowedUpdateMetadataUrl(url) ||
                AppUpdateRules.isAllowedUpdateHistoryUrl(url) ||
                AppBetaPolicyRules.isAllowedPolicyUrl(url)
        ) { "Unsupported update metadata url" }
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        // Redirects are not followed, so a 3xx response fails the HTTP_OK check instead of
        // reaching a host the allowlist never saw.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "GET"

        try {
            // disconnect in finally runs whether the status check throws or the body is read.
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "Unexpected update response" }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun loadBetaPolicy(): BetaPolicyLoad? {
        // Any network or status error falls through to the cached copy below.
        val remotePolicyText = runCatching {
            getText("https://updates.example/update/android/beta_policy.json")
        }.getOrNull()
        if (remotePolicyText != null) {
            // The raw text is stored before it is parsed. If parsing then fails, this returns null
            // without consulting the older cache.
            betaPolicyPreferences.edit()
                .putString(BetaPolicyTextKey, remotePolicyText)
                .putLong(BetaPolicyFetchedAtKey, System.currentTimeMillis())
                .apply()
            return runCatching {
                BetaPolicyLoad(
                    AppBetaPolicyJson.parse(remotePolicyText),
                    true
                )
            }.getOrNull()
        }

        // With no remote text and no non-blank cached text there is no policy, and checkForUpdate
        // treats that as Active unless a stored block exists.
        val cachedPolicyText = betaPolicyPreferences.getString(BetaPolicyTextKey, null)
            ?.takeIf { it.isNotBlank() }
            ?: return null
        val fetchedAt = betaPolicyPreferences.getLong(BetaPolicyFetchedAtKey, 0L)
        return runCatching {
            val policy = AppBetaPolicyJson.parse(cachedPolicyText)
            // Advance the cached server time by the time passed since it was fetched.
            val elapsedSinceCache = (System.currentTimeMillis() - fetchedAt).coerceAtLeast(0L)
            BetaPolicyLoad(
                policy.copy(serverTimeMillis = policy.serverTimeMillis + elapsedSinceCache),
                false
            )
        }.getOrNull()
    }

    /**
     * The block applies only to the version code it was saved for, so installing another version
     * ignores it.
     */
    private fun loadPersistedOfflineBlock(currentVersionCode: Int): AppBetaAccessDecision.Blocked? {
        if (betaPolicyPreferences.getInt(OfflineDisabledVersionCodeKey, 0) != currentVersionCode) {
            return null
        }
        // The reason is always Disabled here, whatever reason the original decision had, and
        // allowUpdate defaults to false if the flag is missing.
        return AppBetaAccessDecision.Blocked(
            message = betaPolicyPreferences.getString(OfflineDisabledMessageKey, null)
                ?.takeIf { it.isNotBlank() }
                ?: AppBetaPolicyRules.disabledMessage(),
            allowUpdate = betaPolicyPreferences.getBoolean(OfflineDisabledAllowUpdateKey, false),
            reason = AppBetaBlockReason.Disabled
        )
    }

    private fun persistOfflineBlock(currentVersionCode: Int, decision: AppBetaAccessDecision.Blocked) {
        betaPolicyPreferences.edit()
            .putInt(OfflineDisabledVersionCodeKey, currentVersionCode)
            .putString(OfflineDisabledMessageKey, decision.message)
            .putBoolean(OfflineDisabledAllowUpdateKey, decision.allowUpdate)
            .apply()
    }

    /**
     * Only a block saved for the current version code is removed; one saved for another version
     * stays in place.
     */
    private fun clearPersistedOfflineBlock(currentVersionCode: Int) {
        if (betaPolicyPreferences.getInt(OfflineDisabledVersionCodeKey, 0) != currentVersionCode) {
            return
        }
        betaPolicyPreferences.edit()
            .remove(OfflineDisabledVersionCodeKey)
            .remove(OfflineDisabledMessageKey)
            .remove(OfflineDisabledAllowUpdateKey)
            .apply()
    }

    /**
     * versionCode, versionName, apkUrl and apkSha256 are required and throw JSONException when
     * missing. The other fields fall back to defaults.
     */
    private fun parseManifest(json: String): AppUpdateManifest {
        val obj = JSONObject(json)
        val notes = buildList {
            val array = obj.optJSONArray("notes")
            if (array != null) {
                for (index in 0 until array.length()) {
                    // Blank or whitespace-only notes are dropped after trimming.
                    val item = array.optString(index).trim()
                    if (item.isNotEmpty()) add(item)
                }
            }
        }
        return AppUpdateManifest(
            versionCode = obj.getInt("versionCode"),
            versionName = obj.getString("versionName").trim(),
            releaseDate = obj.optString("releaseDate").trim(),
            apkUrl = obj.getString("apkUrl").trim(),
            apkSha256 = obj.getString("apkSha256").trim(),
            apkSizeBytes = obj.optLong("apkSizeBytes", 0L),
            forceUpdate = obj.optBoolean("forceUpdate", false),
            notes = notes,
            historyUrl = obj.optString("historyUrl").trim().takeIf { it.isNotBlank() }
        )
    }

    /**
     * A missing versions array returns an empty list, and entries that are not JSON objects are
     * skipped.
     */
    fun parseHistory(json: String): List<AppUpdateHistoryItem> {
        val root = JSONObject(json)
        val versions = root.optJSONArray("versions") ?: return emptyList()
        return buildList {
            for (index in 0 until versions.length()) {
                val item = versions.optJSONObject(index) ?: continue
                add(
                    AppUpdateHistoryItem(
                        versionCode = item.optInt("versionCode", 0),
                        versionName = item.optString("versionName").trim(),
                        releaseDate = item.optString("releaseDate").trim(),
                        title = item.optString("title").trim(),
                        notes = item.stringArray("notes")
                    )
                )
            }
        }.filter { it.versionCode > 0 && it.versionName.isNotBlank() }
            .sortedByDescending { it.versionCode }
    }

    private suspend fun downloadFile(
        manifest: AppUpdateManifest,
        target: File,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit
    ) {
        // Deleting first means a leftover file from an earlier run is never appended to.
        target.delete()
        var downloadedBytes = 0L
        // A missing or non-positive apkSizeBytes leaves the total at 0 until a response supplies a
        // length.
        var totalBytes = manifest.apkSizeBytes.takeIf { it > 0L } ?: 0L
        var retriesUsed = 0

        // Reports 0 bytes before connecting so the UI can show progress at once.
        onProgress(downloadedBytes, totalBytes)

        while (true) {
            // downloadedBytes survives across loop passes, so a retry after a broken stream
            // resumes from the bytes already written.
            coroutineContext.ensureActive()

            try {
                val connection = URL(manifest.apkUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.instanceFollowRedirects = false
                connection.requestMethod = "GET"
                if (downloadedBytes > 0L) {
                    connection.setRequestProperty("Range", "bytes=$downloadedBytes-")
                }

                try {
                    val responseCode = connection.responseCode
                    // The server ignored the range request, so start the download over.
                    if (downloadedBytes > 0L && responseCode == HttpURLConnection.HTTP_OK) {
                        target.delete()
                        downloadedBytes = 0L
                        totalBytes = manifest.apkSizeBytes.takeIf { it > 0L } ?: 0L
                        continue
                    }

                    // A resumed request must answer 206 Partial Content; a fresh one must answer
                    // 200.
                    val expectedResponseCode = if (downloadedBytes > 0L) {
                        HttpURLConnection.HTTP_PARTIAL
                    } else {
                        HttpURLConnection.HTTP_OK
                    }
                    check(responseCode == expectedResponseCode) { "Unexpected apk response" }
                    val contentLength = connection.contentLengthLong

                    if (downloadedBytes == 0L) {
                        // Only the first response is checked against the manifest size as a whole,
                        // through downloadSizeMatches.
                        if (!AppUpdateRules.downloadSizeMatches(manifest.apkSizeBytes, contentLength)) {
                            throw AppUpdateValidationException(
                                AppUpdateRules.packageValidationFailureMessage()
                            )
                        }
                        totalBytes = AppUpdateRules.downloadProgressTotal(manifest.apkSizeBytes, contentLength)
                    } else {
                        // Example: apkSizeBytes 1000 and 400 already written need a Content-Length
                        // of 600. A length of 500 fails validation, and an unknown length of -1
                        // skips the check.
                        if (manifest.apkSizeBytes > 0L && contentLength > 0L && downloadedBytes + contentLength != manifest.apkSizeBytes) {
                            throw AppUpdateValidationException(
                                AppUpdateRules.packageValidationFailureMessage()
                            )
                        }
                        totalBytes = AppUpdateRules.downloadProgressTotal(
                            manifest.apkSizeBytes,
                            downloadedBytes + contentLength
                        )
                    }

                    // The output stream appends when resuming and overwrites when starting from
                    // zero.
                    connection.inputStream.use { input ->
                        FileOutputStream(target, downloadedBytes > 0L).use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                // The checks around read and write let cancellation stop the
                                // download within one buffer.
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                coroutineContext.ensureActive()
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                // The count grows only after each write, so it matches the file
                                // length if the stream breaks.
                                downloadedBytes += read
                                coroutineContext.ensureActive()
                                onProgress(downloadedBytes, totalBytes)
                            }
                        }
                    }
                    // A short body throws IOException inside the try, so it goes through the same
                    // retry path and resumes with a Range request.
                    if (manifest.apkSizeBytes > 0L && downloadedBytes < manifest.apkSizeBytes) {
                        throw IOException("Download ended before expected size")
                    }
                    break
                } finally {
                    connection.disconnect()
                }
            } catch (error: IOException) {
                // retriesUsed goes in as attempt and DownloadRetryLimit as maxAttempts. When the
                // rule refuses, the IOException propagates to downloadUpdate.
                if (!AppUpdateRules.shouldRetryDownloadFailure(
                        error = error,
                        attempt = retriesUsed,
                        maxAttempts = DownloadRetryLimit
                    )
                ) {
                    throw error
                }
                // delay is cancellable, so cancelling during the 1-second wait ends the download
                // too.
                retriesUsed++
                delay(DownloadRetryDelayMillis)
            }
        }

        // A final size check on the file itself, separate from the counted bytes.
        if (manifest.apkSizeBytes > 0L && target.length() != manifest.apkSizeBytes) {
            throw AppUpdateValidationException(
                AppUpdateRules.packageValidationFailureMessage()
            )
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, for example 0x0a as "0a", giving a
        // 64-character string for sha256Matches.
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun verifyPackageNameAndSignature(apkFile: File): Boolean {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val packageManager = context.packageManager
        // An archive PackageManager cannot parse returns null and fails verification.
        val apkPackageInfo = packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags)
            ?: return false
        if (apkPackageInfo.packageName != context.packageName) {
            return false
        }

        val installedPackageInfo = packageManager.getPackageInfo(context.packageName, flags)
        val installedSignatures = installedPackageInfo.certificateStrings()
        val apkSignatures = apkPackageInfo.certificateStrings()
        // Sets are compared without regard to order. An APK with no signer certificates is
        // rejected even if the installed app also reports none.
        return apkSignatures.isNotEmpty() && apkSignatures == installedSignatures
    }

    private fun PackageInfo.certificateStrings(): Set<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and above the APK's current content signers are read from signingInfo.
            // Older versions use the deprecated signatures array, and a null array gives an empty
            // set.
            signingInfo?.apkContentsSigners.orEmpty().map { it.toCharsString() }.toSet()
        } else {
            @Suppress("DEPRECATION")
            signatures.orEmpty().map { it.toCharsString() }.toSet()
        }
    }

    private companion object {
        const val BetaPolicyPreferences = "echotime_beta_policy"
        const val BetaPolicyTextKey = "policy_json"
        const val BetaPolicyFetchedAtKey = "policy_fetched_at"
        const val OfflineDisabledVersionCodeKey = "offline_disabled_version_code"
        const val OfflineDisabledMessageKey = "offline_disabled_message"
        const val OfflineDisabledAllowUpdateKey = "offline_disabled_allow_update"
        /**
         * Passed to shouldRetryDownloadFailure as maxAttempts together with the count of retries
         * used so far.
         */
        const val DownloadRetryLimit = 5
        const val DownloadRetryDelayMillis = 1_000L
    }
}
