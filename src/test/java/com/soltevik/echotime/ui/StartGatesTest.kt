/*
 * Checks MainActivity's start gates in order: privacy consent, the disclaimer, the beta login,
 * then the home with its tabs. Each test starts from a fresh launch behind StandInsRule and moves
 * through shared helpers such as acceptConsent and acceptDisclaimer. It then asserts both what is
 * shown and what must stay hidden. The full path also checks that a leftover cached video is
 * removed and that 我的 shows a masked phone number. The other tests check that declining, pressing
 * back and entering a wrong code each keep the user at the current gate.
 */
package com.soltevik.echotime.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.espresso.Espresso
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.TEST_PHONE
import com.soltevik.echotime.acceptConsent
import com.soltevik.echotime.acceptDisclaimer
import com.soltevik.echotime.click
import com.soltevik.echotime.data.privacy.PrivacyConsentStore
import com.soltevik.echotime.enterCodeAndLogin
import com.soltevik.echotime.passGates
import com.soltevik.echotime.requestLoginCode
import com.soltevik.echotime.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class StartGatesTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    @Test
    fun startGoesThroughTheGatesToTheHomeWithItsThreeTabs() {
        // A video copy an earlier AI run left behind is swept at the start, once the consent is given.
        val leftOver = File(compose.activity.cacheDir, "echotime-ai-video-1.mp4").apply { writeText("x") }
        compose.passGates()
        compose.waitUntil(10_000) { !leftOver.exists() }
        listOf("视频", "我的").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        // 照片 is both a bottom tab and the photo home's first top tab.
        assertTrue(compose.onAllNodesWithText("照片").fetchSemanticsNodes().size >= 2)
        listOf("图集", "云图集").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        compose.click(hasText("视频"))
        listOf("影集", "云视频").forEach { compose.waitFor(hasText(it)) }
        compose.click(hasText("我的"))
        // Logged in through the beta gate, so 我的 shows the account instead of the login.
        compose.waitFor(hasText("138****0000"))
        // The login prompt must be absent from 我的 once the account is shown.
        compose.onAllNodesWithText("登录后享受更完整功能").assertCountEquals(0)
    }

    @Test
    fun decliningConsentKeepsTheConsentScreen() {
        // Declining shows the explanation and keeps the welcome screen; the disclaimer never
        // appears and nothing is stored as accepted.
        compose.click(hasText("暂不同意"))
        compose.onNodeWithText("暂不同意时不会进入主程序，也不会读取媒体、恢复账号或发起联网请求。").assertIsDisplayed()
        compose.onNodeWithText("欢迎使用听见时光").assertIsDisplayed()
        compose.onAllNodesWithText("免责声明").assertCountEquals(0)
        assertFalse(PrivacyConsentStore.isAccepted(compose.activity))
    }

    @Test
    fun disclaimerStaysUntilAccepted() {
        compose.acceptConsent()
        compose.waitFor(hasText("免责声明"))
        // Back on the disclaimer neither closes it nor skips ahead: neither the login nor the home
        // tab appears.
        Espresso.pressBack()
        compose.waitForIdle()
        compose.onNodeWithText("免责声明").assertIsDisplayed()
        compose.onAllNodesWithText("内测登录").assertCountEquals(0)
        compose.onAllNodesWithText("我的").assertCountEquals(0)
        compose.acceptDisclaimer()
        compose.waitFor(hasText("内测登录"))
    }

    @Test
    fun betaLoginStaysUntilAValidCode() {
        compose.acceptConsent()
        compose.acceptDisclaimer()
        // Without a phone number nothing is sent.
        compose.click(hasContentDescription("获取验证码"))
        compose.waitFor(hasText("请输入手机号"))
        compose.requestLoginCode()
        val code = StubServers.smsCode(TEST_PHONE)!!
        // Any code other than the issued one is wrong: 000000 by default, or 111111 when the
        // issued code is itself 000000.
        val wrongCode = if (code == "000000") "111111" else "000000"
        compose.enterCodeAndLogin(wrongCode)
        // The sign-in stand-in's answer to a wrong code, shown in the bubble.
        compose.waitFor(hasText("验证码错误或已过期。"))
        compose.onNodeWithText("内测登录").assertIsDisplayed()
        // After the wrong code, the login gate stays and the home tab is still absent.
        compose.onAllNodesWithText("我的").assertCountEquals(0)
    }
}
