/*
 * Checks AppUpdateRules. It covers when an automatic check may run, which update addresses are
 * accepted and how a downloaded package's SHA-256 and size are compared. It also covers how
 * progress and failures are reported and which versions' notes the dialog lists. Times are built
 * from the fixed now and a one-day constant, so each boundary is hit exactly.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.AppUpdateHistoryItem
import java.io.IOException
import java.net.SocketException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdateRulesTest {
    /**
     * One day in milliseconds.
     */
    private val day = 24L * 60 * 60 * 1000
    /**
     * A fixed current time in epoch milliseconds.
     */
    private val now = 1_800_000_000_000L

    @Test
    fun automaticCheckRunsOnceADay() {
        // No previous check (null) and a zero timestamp both allow a check.
        assertTrue(AppUpdateRules.shouldRunAutomaticCheck(null, now))
        assertTrue(AppUpdateRules.shouldRunAutomaticCheck(0L, now))
        // One millisecond short of a day holds the check off, and exactly one day allows it.
        assertFalse(AppUpdateRules.shouldRunAutomaticCheck(now - day + 1, now))
        assertTrue(AppUpdateRules.shouldRunAutomaticCheck(now - day, now))
        // A clock set back before the last check does not hold the check off.
        assertTrue(AppUpdateRules.shouldRunAutomaticCheck(now + 1, now))
        // The foreground check waits for the start's check, whatever the time.
        assertFalse(AppUpdateRules.shouldRunForegroundAutomaticCheck(false, null, now))
        // Once the startup check has happened, a check from two days back lets the foreground
        // check run. The startup check runs at most once per process.
        assertTrue(AppUpdateRules.shouldRunForegroundAutomaticCheck(true, now - 2 * day, now))
        assertTrue(AppUpdateRules.shouldRunStartupAutomaticCheck(alreadyCheckedThisProcess = false))
        assertFalse(AppUpdateRules.shouldRunStartupAutomaticCheck(alreadyCheckedThisProcess = true))
    }

    @Test
    fun onlyTheUpdateServersPathsAreAccepted() {
        assertTrue(AppUpdateRules.isAllowedApkUrl("https://updates.example/update/android/apk/echotime-1.0.109.apk"))
        // Each refused address differs from the accepted one in scheme, host, directory, extension
        // or platform path.
        listOf(
            "http://updates.example/update/android/apk/echotime-1.0.109.apk",
            "https://updates.example.evil/update/android/apk/echotime-1.0.109.apk",
            "https://updates.example/update/android/echotime-1.0.109.apk",
            "https://updates.example/update/android/apk/echotime-1.0.109.zip",
            "https://updates.example/update/ios/apk/echotime.apk",
        ).forEach { assertFalse(it, AppUpdateRules.isAllowedApkUrl(it)) }
        assertTrue(AppUpdateRules.isAllowedUpdateHistoryUrl("https://updates.example/update/android/history/index.json"))
        // Under the history path only index.json is accepted.
        assertFalse(AppUpdateRules.isAllowedUpdateHistoryUrl("https://updates.example/update/android/history/other.json"))
        assertTrue(AppUpdateRules.isAllowedUpdateMetadataUrl(AppUpdateRules.UPDATE_METADATA_URL))
        // A metadata name with an added suffix is refused.
        assertFalse(AppUpdateRules.isAllowedUpdateMetadataUrl("https://updates.example/update/android/latest.json.bak"))
    }

    @Test
    fun sha256MustBeTheFull64HexDigits() {
        val hash = "f111df8cdae85892ee90533f56bb39afde3f50669fcf8e67bef30008cfacf3e5"
        // Comparison trims and ignores case, so a padded upper-case copy matches.
        assertTrue(AppUpdateRules.sha256Matches(" ${hash.uppercase()} ", hash))
        // 63 digits are refused even when both sides agree, and so are two empty strings. A
        // changed digit fails.
        assertFalse(AppUpdateRules.sha256Matches(hash.dropLast(1), hash.dropLast(1)))
        assertFalse(AppUpdateRules.sha256Matches("", ""))
        assertFalse(AppUpdateRules.sha256Matches(hash.replace('f', 'e'), hash))
    }

    @Test
    fun sizesAndProgress() {
        // 0 in the first argument or -1 in the second skips the comparison. Otherwise 10 against
        // 11 fails.
        assertTrue(AppUpdateRules.downloadSizeMatches(0L, 10L))
        assertTrue(AppUpdateRules.downloadSizeMatches(10L, -1L))
        assertFalse(AppUpdateRules.downloadSizeMatches(10L, 11L))
        // The total is the second value when known and falls back to the first when it is -1.
        assertEquals(11L, AppUpdateRules.downloadProgressTotal(10L, 11L))
        assertEquals(10L, AppUpdateRules.downloadProgressTotal(10L, -1L))
        // 512 of 1024 gives 50%.
        assertEquals("正在下载更新，已完成 50%", AppUpdateRules.downloadProgressText(512, 1024))
        // 100% is never shown while the package is still being checked.
        assertEquals("正在下载更新，已完成 99%", AppUpdateRules.downloadProgressText(1024, 1024))
        // With a total of 0 no percentage is shown.
        assertEquals("正在下载更新", AppUpdateRules.downloadProgressText(512, 0))
    }

    @Test
    fun onlyNetworkFailuresAreRetriedAndOnlyUpToTheLimit() {
        // A SocketException wrapped as the cause of another exception still counts as a network
        // failure at attempt 4 of 5.
        assertTrue(AppUpdateRules.shouldRetryDownloadFailure(IOException("reset"), 0, 5))
        assertTrue(AppUpdateRules.shouldRetryDownloadFailure(IllegalStateException(SocketException()), 4, 5))
        // At attempt 5 of 5 nothing is retried, and a non-network exception is not retried even at
        // attempt 0.
        assertFalse(AppUpdateRules.shouldRetryDownloadFailure(IOException("reset"), 5, 5))
        assertFalse(AppUpdateRules.shouldRetryDownloadFailure(IllegalStateException("Unexpected apk response"), 0, 5))
        // An UnknownHostException cause, or a SocketException saying the network is unreachable,
        // gives the network message. A connection reset gives the server message.
        assertEquals("连接网络异常，请检查网络连接。", AppUpdateRules.checkFailureMessage(IOException(UnknownHostException())))
        assertEquals("连接网络异常，请检查网络连接。", AppUpdateRules.checkFailureMessage(SocketException("Network is unreachable")))
        assertEquals("连接服务器失败。", AppUpdateRules.checkFailureMessage(SocketException("Connection reset")))
    }

    @Test
    fun dialogShowsTheVersionsBetweenTheInstalledAndTheNewOne() {
        // Builds a history entry named 1.0.<code>.
        fun item(code: Int, title: String = "", notes: List<String> = emptyList()) =
            AppUpdateHistoryItem(code, "1.0.$code", "", title, notes)
        val history = listOf(item(110), item(109, "新功能", listOf(" a ", "", "b")), item(108), item(107))
        // From 108 to 110 the installed 108 is left out. 109 and 110 come back in ascending order,
        // though the history lists them newest first.
        val between = AppUpdateRules.historyBetween(108, 110, history)
        assertEquals(listOf(109, 110), between.map { it.versionCode })
        // Each version gets a heading, with the title after a comma when there is one, followed by
        // its trimmed, numbered notes without the empty one.
        assertEquals(
            listOf("1.0.109，新功能", "1. a", "2. b", "1.0.110"),
            AppUpdateRules.dialogHistoryItems(between)
        )
        // Only a higher new code counts as an update; an equal code does not.
        assertTrue(AppUpdateRules.isUpdateAvailable(108, 109))
        assertFalse(AppUpdateRules.isUpdateAvailable(108, 108))
    }
}
