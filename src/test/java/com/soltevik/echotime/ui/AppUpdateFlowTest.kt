/*
 * Covers the update offer of version 1.0.109 in the full activity against StubServers. This
 * includes the daily automatic check at start or on return, an offer put off for the rest of the
 * process, and the manual check and version history under 我的. It also covers the package download
 * with its cancel, the install permission, and a beta policy that blocks the installed version at
 * start. Shadows of the activity and package manager record started intents and control whether
 * installs may be requested.
 */
package com.soltevik.echotime.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.acceptConsent
import com.soltevik.echotime.acceptDisclaimer
import com.soltevik.echotime.click
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.settings.SettingsRepository
import com.soltevik.echotime.domain.rules.AppBetaPolicyRules
import com.soltevik.echotime.enterCodeAndLogin
import com.soltevik.echotime.holdPackageDownloads
import com.soltevik.echotime.ShadowArchiveSigningInfo
import com.soltevik.echotime.ShadowMemoryMappedFileDataSource
import com.soltevik.echotime.installSigningCertificate
import com.soltevik.echotime.requestLoginCode
import com.soltevik.echotime.updatesFolderCopy
import com.soltevik.echotime.waitFor
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

/** The update check from MainActivity: the stand-in updates.example offers 1.0.109 to the installed 1.0.108. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, ShadowArchiveSigningInfo::class])
class AppUpdateFlowTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private val offerTitle = "发现新版本 1.0.109"

    /** The stand-in's folder back for the next test. */
    @After
    fun standInFolderBack() {
        // StubServers.updatesFolder is shared beyond one test. A test that points it at an edited
        // copy relies on this reset.
        StubServers.updatesFolder = File("stubs/updates")
    }

    /**
     * Matches the text only inside a dialog, so a dialog button is not confused with the same
     * words elsewhere on screen.
     */
    private fun inDialog(text: String): SemanticsMatcher = hasText(text) and hasAnyAncestor(isDialog())

    /** The gates up to the home, leaving the update offer open. */
    private fun loginToHome() {
        compose.acceptConsent()
        compose.acceptDisclaimer()
        compose.requestLoginCode()
        // The login code is read back from StubServers for the test phone. The !! fails the test
        // if no code was sent.
        compose.enterCodeAndLogin(StubServers.smsCode(com.soltevik.echotime.TEST_PHONE)!!)
        compose.waitFor(hasText("我的"))
    }

    private fun openMineEntry(description: String) {
        compose.click(hasText("我的"))
        compose.waitFor(hasContentDescription(description))
        compose.onNode(hasContentDescription(description)).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Leaves the app for a moment (to the system settings, another app) and comes back. */
    private fun leaveAndReturn() {
        // Dropping to STARTED and back to RESUMED pauses and resumes the activity without
        // recreating it.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    private fun grantInstallPermission(granted: Boolean) {
        // The signing certificate is installed in both cases, and only the install permission
        // differs.
        installSigningCertificate(compose.activity)
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(granted)
    }

    private fun assertInstallStarted(fileName: String) {
        compose.waitFor(hasText("下载完成，即将开始安装。"))
        // nextStartedActivity returns the oldest started intent not yet read, so earlier starts
        // must already have been consumed.
        val install = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.soltevik.echotime.fileprovider/updates/$fileName", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The read-URI grant must be among the flags, so the masked value is non-zero.
        assertNotEquals(0, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun anotherStartInTheSameProcessKeepsTheOfferPutOff() {
        loginToHome()
        compose.click(inDialog("稍后再说"))
        val scenario = compose.activityRule.scenario
        // Clearing the view-model store before recreate makes the new activity build a fresh view
        // model. The offer staying hidden then cannot come from the old view model's state.
        scenario.onActivity { it.viewModelStore.clear() }
        scenario.recreate()
        compose.waitFor(hasText("我的"))
        compose.onAllNodesWithText(offerTitle).assertCountEquals(0)
    }

    @Test
    fun theStartOffersTheUpdateOnceADayAndMineChecksByHand() {
        loginToHome()
        compose.waitFor(inDialog(offerTitle))
        compose.waitFor(hasText("本次更新：\n1. 修复若干问题（替身服务器提供的测试版本）\n2. 改进 AI 描述的稳定性"))
        compose.waitFor(hasText("1.0.109，1.0.109 测试版本"))
        compose.waitFor(inDialog("立即更新"))
        compose.click(inDialog("稍后再说"))
        compose.onAllNodesWithText(offerTitle).assertCountEquals(0)
        // Back within the day: no new automatic check.
        leaveAndReturn()
        compose.onAllNodesWithText(offerTitle).assertCountEquals(0)
        // A day after the last automatic check, the return to the app checks again.
        val settings = SettingsRepository(EchoTimeDatabase.get(compose.activity).appSettingDao())
        // 25 × 3,600,000 ms is 25 hours, more than a day before now. The write runs on a joined
        // thread, so it is stored before the app resumes.
        thread { runBlocking { settings.setLastAutomaticUpdateCheckAt(System.currentTimeMillis() - 25L * 3_600_000) } }.join()
        leaveAndReturn()
        compose.waitFor(inDialog(offerTitle))
        compose.click(inDialog("稍后再说"))
        // The manual check shows the offer even though it was just put off.
        openMineEntry("检查更新")
        compose.waitFor(inDialog(offerTitle))
    }

    @Test
    fun theDownloadCanBeCancelledAndTheCheckedPackageInstallsOnceAllowed() {
        grantInstallPermission(false)
        // hold is counted down only after the first download is cancelled. The second download
        // then completes.
        val hold = holdPackageDownloads()
        loginToHome()
        compose.click(inDialog("立即更新"))
        compose.waitFor(inDialog("正在下载更新，已完成 0%"))
        // The first 取消下载 asks for confirmation, and 继续下载 dismisses it. The dialog's confirm button
        // reads 取消下载 as well, so the next two clicks ask again and then confirm.
        compose.click(inDialog("取消下载"))
        compose.waitFor(inDialog("确认取消下载"))
        compose.click(inDialog("继续下载"))
        compose.click(inDialog("取消下载"))
        compose.click(inDialog("取消下载"))
        compose.waitFor(hasText("已取消本次更新下载。"))
        hold.countDown()
        // The offer stays; this time the download goes through, then asks for the permission.
        compose.click(inDialog("立即更新"))
        // Installs are not allowed, so the finished download leads to the permission dialog.
        // Refusing asks once more, 继续安装 returns to the dialog, and its 确定 opens the system
        // setting.
        compose.waitFor(inDialog("需要安装权限"))
        compose.click(inDialog("取消"))
        compose.waitFor(inDialog("确认暂不授权"))
        compose.click(inDialog("继续安装"))
        compose.click(inDialog("确定"))
        val settings = shadowOf(compose.activity).nextStartedActivity
        // The setting is opened for this app's own package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.soltevik.echotime", settings.dataString)
        // Once installs are allowed, returning to the app starts the install of
        // echotime-1.0.109.apk.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        leaveAndReturn()
        assertInstallStarted("echotime-1.0.109.apk")
    }

    @Test
    fun mineOffersToReinstallTheCurrentVersionWhenItIsTheLatest() {
        // The feed copy sets the version to 108 and 1.0.108. No offer appears at start, and the
        // manual check reports the current version as the latest.
        StubServers.updatesFolder = updatesFolderCopy {
            it.replace("\"versionCode\": 109", "\"versionCode\": 108").replace("\"versionName\": \"1.0.109\"", "\"versionName\": \"1.0.108\"")
        }
        grantInstallPermission(true)
        loginToHome()
        compose.onAllNodesWithText("稍后再说").assertCountEquals(0)
        openMineEntry("检查更新")
        compose.waitFor(inDialog("当前已是最新版本"))
        compose.waitFor(hasText("当前版本 1.0.108。如应用运行异常，可重新下载并安装当前版本。"))
        compose.click(inDialog("重新安装"))
        assertInstallStarted("echotime-1.0.108.apk")
    }

    @Test
    fun mineOpensTheVersionHistory() {
        loginToHome()
        compose.click(inDialog("稍后再说"))
        openMineEntry("版本历史")
        compose.waitFor(hasText("版本历史"))
        // The history the app bundles (assets/update_history_android.json); a version opens its notes.
        compose.click(hasContentDescription("1.0.108"))
        compose.waitFor(inDialog("关闭"))
    }

    @Test
    fun anExpiredVersionIsBlockedAtStartAndOffersTheUpdate() {
        // With version 108 marked expired, the start shows its message and the update offer
        // instead of the login. The install permission is still asked for.
        StubServers.setBetaPolicy(
            """{"serverTimeMillis": 1800000000000, "versions": [{"versionCode": 108, "status": "expired", "message": "1.0.108 内测已结束，请更新。"}]}"""
        )
        grantInstallPermission(false)
        compose.acceptConsent()
        compose.acceptDisclaimer()
        compose.waitFor(hasText("1.0.108 内测已结束，请更新。"))
        compose.waitFor(hasText(offerTitle))
        compose.onAllNodesWithText("内测登录").assertCountEquals(0)
        compose.click(hasContentDescription("立即更新"))
        compose.waitFor(inDialog("需要安装权限"))
    }

    @Test
    fun aDisabledVersionIsBlockedWithoutTheUpdateWhereItIsNotAllowed() {
        // A disabled version shows only AppBetaPolicyRules' fixed message, with no offer, no
        // update button and no login.
        StubServers.setBetaPolicy("""{"disabledVersionCodes": [{"versionCode": 108}]}""")
        compose.acceptConsent()
        compose.acceptDisclaimer()
        compose.waitFor(hasText(AppBetaPolicyRules.disabledMessage()))
        compose.onAllNodesWithText("立即更新").assertCountEquals(0)
        compose.onAllNodesWithText(offerTitle).assertCountEquals(0)
        compose.onAllNodesWithText("内测登录").assertCountEquals(0)
    }
}
