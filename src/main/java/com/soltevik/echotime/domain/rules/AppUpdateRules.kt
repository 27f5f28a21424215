/*
 * Holds the stateless rules of the in-app updater. They cover which URLs on the update host may be
 * fetched, how a downloaded APK's hash and size are checked, and when automatic checks run. They
 * also sort download errors into retryable or not, choose failure messages, and provide the fixed
 * dialog text. Every URL check goes through parseAllowedHttpsUri and then narrows the path, and
 * isValidManifest reuses isAllowedApkUrl. historyBetween selects the releases between the
 * installed and remote versions, and dialogHistoryItems turns them into display lines.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.AppUpdateHistoryItem
import com.soltevik.echotime.domain.model.AppUpdateManifest
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.Locale

internal object AppUpdateRules {
    const val UPDATE_METADATA_URL = "https://updates.example/update/android/latest.json"

    private const val UPDATE_HOST = "updates.example"
    private const val UPDATE_PATH_PREFIX = "/update/android/"
    private const val APK_PATH_PREFIX = "/update/android/apk/"
    private const val HISTORY_INDEX_PATH = "/update/android/history/index.json"
    private const val SHA_256_HEX_LENGTH = 64

    fun isAllowedUpdateMetadataUrl(url: String): Boolean {
        val uri = parseAllowedHttpsUri(url) ?: return false
        return uri.path == "/update/android/latest.json"
    }

    /**
     * Any file under the apk directory, including nested folders, passes if it ends in a lowercase
     * ".apk".
     */
    fun isAllowedApkUrl(url: String): Boolean {
        val uri = parseAllowedHttpsUri(url) ?: return false
        return uri.path.startsWith(APK_PATH_PREFIX) &&
            uri.path.endsWith(".apk")
    }

    fun isAllowedUpdateHistoryUrl(url: String): Boolean {
        val uri = parseAllowedHttpsUri(url) ?: return false
        return uri.path == HISTORY_INDEX_PATH
    }

    /**
     * Both sides are trimmed and lowercased, so hex case does not matter. A wrong length on either
     * side fails even when the strings are equal, so two blank values never match.
     */
    fun sha256Matches(expected: String, actual: String): Boolean {
        val normalizedExpected = expected.trim().lowercase(Locale.US)
        val normalizedActual = actual.trim().lowercase(Locale.US)
        return normalizedExpected.length == SHA_256_HEX_LENGTH &&
            normalizedActual.length == SHA_256_HEX_LENGTH &&
            normalizedExpected == normalizedActual
    }

    fun dialogTitle(manifest: AppUpdateManifest): String =
        "发现新版本 ${manifest.versionName}"

    fun dialogMessage(manifest: AppUpdateManifest): String {
        val items = dialogNoteItems(manifest)
        if (items.isEmpty()) return "发现新版本，建议更新后继续使用。"
        return items.joinToString(prefix = "本次更新：\n", separator = "\n")
    }

    /**
     * Blank notes are dropped before numbering, so ["a", " ", "b"] becomes "1. a" and "2. b".
     */
    fun dialogNoteItems(manifest: AppUpdateManifest): List<String> {
        return manifest.notes
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapIndexed { index, item -> "${index + 1}. $item" }
    }

    /**
     * The current version is excluded and the remote version included. With current 10 and remote
     * 12, items 11 and 12 are kept and sorted ascending whatever their input order; duplicates are
     * kept.
     */
    fun historyBetween(
        currentVersionCode: Int,
        remoteVersionCode: Int,
        history: List<AppUpdateHistoryItem>
    ): List<AppUpdateHistoryItem> {
        return history
            .filter { item ->
                item.versionCode > currentVersionCode &&
                    item.versionCode <= remoteVersionCode
            }
            .sortedBy { it.versionCode }
    }

    fun dialogHistoryItems(
        history: List<AppUpdateHistoryItem>
    ): List<String> {
        // Each item yields one header line followed by its own notes, with numbering restarting at
        // 1 for every item.
        return history.flatMap { item ->
            val title = buildString {
                append(item.versionName)
                if (item.title.isNotBlank()) {
                    append("，")
                    append(item.title.trim())
                }
            }
            val notes = item.notes
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .mapIndexed { index, note -> "${index + 1}. $note" }
            listOf(title) + notes
        }
    }

    fun shouldRunAutomaticCheck(
        lastCheckAtMillis: Long?,
        nowMillis: Long
    ): Boolean {
        // A null or non-positive timestamp is treated as never checked.
        if (lastCheckAtMillis == null || lastCheckAtMillis <= 0L) {
            return true
        }
        if ((nowMillis - lastCheckAtMillis) >= AUTOMATIC_CHECK_INTERVAL_MILLIS) {
            return true
        }
        // If the clock now reads earlier than the last check, the check runs rather than waiting
        // for the clock to catch up.
        return nowMillis < lastCheckAtMillis
    }

    fun shouldRunStartupAutomaticCheck(alreadyCheckedThisProcess: Boolean): Boolean =
        !alreadyCheckedThisProcess

    fun shouldRunForegroundAutomaticCheck(
        startupCheckRequested: Boolean,
        lastCheckAtMillis: Long?,
        nowMillis: Long
    ): Boolean {
        // A foreground check needs both a startup request and an elapsed interval.
        return startupCheckRequested &&
            shouldRunAutomaticCheck(
                lastCheckAtMillis = lastCheckAtMillis,
                nowMillis = nowMillis
            )
    }

    fun installPermissionTitle(): String = "需要安装权限"

    fun installPermissionMessage(): String {
        return "更新包已下载完成。继续安装前，需要允许听见时光安装本次更新包。点击确定前往系统设置授权。"
    }

    fun cancelInstallPermissionTitle(): String = "确认暂不授权"

    fun cancelInstallPermissionMessage(): String {
        return "如果不授权安装权限，本次在线更新将无法继续。确定暂不授权并停止更新吗？"
    }

    fun installStartingMessage(): String = "下载完成，即将开始安装。"

    fun checkFailureMessage(error: Throwable): String {
        return if (isNoNetworkFailure(error)) {
            "连接网络异常，请检查网络连接。"
        } else {
            "连接服务器失败。"
        }
    }

    fun downloadProgressText(downloaded: Long, total: Long): String {
        if (total <= 0L) return "正在下载更新"
        // The percentage is capped at 99, so 100% never shows while the download is still running.
        // For example, 512 of 1024 gives 50, and any overshoot past total still shows 99.
        val percent = ((downloaded.coerceAtLeast(0L) * 100L) / total)
            .coerceIn(0L, 99L)
        return "正在下载更新，已完成 $percent%"
    }

    fun packageValidationFailureMessage(): String = "安装包校验失败，已停止下载。"

    fun signatureValidationFailureMessage(): String = "签名校验不通过，已停止更新。"

    fun cancelDownloadTitle(): String = "确认取消下载"

    fun cancelDownloadMessage(): String {
        return "取消后，本次更新包下载将停止。确定取消下载吗？"
    }

    fun downloadCanceledMessage(): String = "已取消本次更新下载。"

    /**
     * attempt must be strictly less than maxAttempts, so with maxAttempts 3 only attempts 1 and 2
     * may retry.
     */
    fun shouldRetryDownloadFailure(error: Throwable, attempt: Int, maxAttempts: Int): Boolean =
        attempt < maxAttempts && isRetryableDownloadFailure(error)

    private fun parseAllowedHttpsUri(url: String): URI? {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        if (uri.scheme != "https") return null
        if (uri.host != UPDATE_HOST) return null
        if (!uri.path.startsWith(UPDATE_PATH_PREFIX)) return null
        return uri
    }

    /**
     * Walks the cause chain recursively. A SocketException counts only if its message mentions
     * network, unreachable or unavailable; other failures get the generic server message.
     */
    private fun isNoNetworkFailure(error: Throwable): Boolean {
        if (error is UnknownHostException) return true
        if (error is SocketException && isNetworkUnavailableMessage(error.message.orEmpty())) return true
        return error.cause?.let { isNoNetworkFailure(it) } == true
    }

    private fun isNetworkUnavailableMessage(message: String): Boolean {
        return message.contains("network", ignoreCase = true) ||
            message.contains("unreachable", ignoreCase = true) ||
            message.contains("unavailable", ignoreCase = true)
    }

    /**
     * Every IOException, socket exceptions included, is retryable. Any other error is retryable
     * only if something in its cause chain is.
     */
    private fun isRetryableDownloadFailure(error: Throwable): Boolean {
        return when (error) {
            is SocketTimeoutException, is SocketException, is IOException -> true
            else -> error.cause?.let { isRetryableDownloadFailure(it) } == true
        }
    }

    /**
     * The response length is preferred, with the manifest size as fallback. A result of 0 means
     * unknown, and downloadProgressText then shows text with no percentage.
     */
    fun downloadProgressTotal(manifestSizeBytes: Long, responseContentLength: Long): Long {
        if (responseContentLength > 0L) return responseContentLength
        return if (manifestSizeBytes > 0L) manifestSizeBytes else 0L
    }

    /**
     * Sizes are compared only when both are known; an unknown value on either side passes.
     */
    fun downloadSizeMatches(manifestSizeBytes: Long, responseContentLength: Long): Boolean {
        if (manifestSizeBytes <= 0L) return true
        if (responseContentLength <= 0L) return true
        return manifestSizeBytes == responseContentLength
    }

    /**
     * A manifest needs a positive versionCode, a versionName, an allowed apk URL and a 64-character
     * SHA-256.
     */
    fun isValidManifest(manifest: AppUpdateManifest): Boolean =
        manifest.versionCode > 0 &&
            manifest.versionName.isNotBlank() &&
            isAllowedApkUrl(manifest.apkUrl) &&
            manifest.apkSha256.trim().length == SHA_256_HEX_LENGTH

    fun isUpdateAvailable(currentVersionCode: Int, remoteVersionCode: Int): Boolean =
        remoteVersionCode > currentVersionCode

    /**
     * 24 hours, or 86,400,000 ms, the minimum gap between automatic checks.
     */
    private const val AUTOMATIC_CHECK_INTERVAL_MILLIS = 24L * 60L * 60L * 1000L
}
