/*
 * Drives the account centre through its Compose UI under Robolectric. The account server is
 * reached at AccountServerRules.SERVER_BASE_URL, and SMS codes are read from StubServers. Each
 * test opens the centre through openAccountCentre, presses buttons found by content description,
 * and waits for text that shows the outcome. Where the result lies on the server, such as a
 * revoked device or an ended session, the test checks it with AccountApiClient and expects a 401.
 * loginElsewhere adds a second session for the same phone, so the device list and logout of all
 * devices have another device to act on.
 */
package com.soltevik.echotime.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.TEST_PHONE
import com.soltevik.echotime.click
import com.soltevik.echotime.data.account.AccountApiClient
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountSession
import com.soltevik.echotime.domain.rules.AccountServerRules
import com.soltevik.echotime.passGates
import com.soltevik.echotime.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/** The account screens of 我的 against the sign-in stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    /**
     * A separate client, used as the other phone and to probe tokens after the UI acts.
     */
    private val api = AccountApiClient(AccountServerRules.SERVER_BASE_URL)

    /** The same account logged in on another phone, straight through the API. */
    private fun loginElsewhere(): AccountSession = runBlocking(Dispatchers.IO) {
        api.requestSms(TEST_PHONE, "other-phone-key")
        api.loginWithSms(TEST_PHONE, StubServers.smsCode(TEST_PHONE)!!, "Other phone", "1.0.108")
    }

    private fun openAccountCentre() {
        compose.passGates()
        compose.click(hasText("我的"))
        compose.click(hasContentDescription("账号中心"))
        // The masked phone line shows the centre has opened with the profile.
        compose.waitFor(hasText("手机号：138****0000"))
        // The centre loads the profile again as it opens; an answer landing after the next step would undo it.
        val viewModel = ViewModelProvider(compose.activity)[EchoTimeViewModel::class.java]
        compose.waitUntil(60_000) { compose.waitForIdle(); !viewModel.state.value.accountLoading }
    }

    /** A button of the account centre, scrolled into view first (the screen is small). */
    private fun action(label: String) {
        // Waiting first lets a button that is composed late be found before the scroll.
        compose.waitFor(hasContentDescription(label))
        compose.onNode(hasContentDescription(label)).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Finds the editable field by its label text; performTextInput adds to what the field holds.
     */
    private fun input(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun accountCentreShowsTheProfileAndSavesANewNickname() {
        openAccountCentre()
        // The account starts with no nickname.
        compose.waitFor(hasText("昵称：未设置"))
        action("修改昵称")
        input("昵称", "小时光")
        compose.click(hasText("保存"))
        compose.waitFor(hasText("昵称：小时光"))
        // Back on the 我的 page, the saved nickname shows there too.
        compose.click(hasText("返回"))
        compose.waitFor(hasText("小时光"))
    }

    @Test
    fun phoneChangesWithACodeSentToTheNewNumberOnItsOwnCooldown() {
        openAccountCentre()
        action("更换手机号")
        // The login's 60 s cooldown is still running; this flow's button is not held by it.
        compose.onNode(hasContentDescription("获取验证码")).assertIsEnabled()
        input("新手机号", "13900000001")
        compose.click(hasContentDescription("获取验证码"))
        // After sending, the button shows its countdown and is disabled.
        compose.waitFor(hasContentDescription("秒后重新获取", substring = true))
        compose.onNode(hasContentDescription("秒后重新获取", substring = true)).assertIsNotEnabled()
        // This is the code sent to the new number, not the login number.
        input("验证码", StubServers.smsCode("13900000001")!!)
        compose.click(hasContentDescription("确认更换"))
        compose.waitFor(hasText("手机号：139****0001"))
    }

    @Test
    fun devicesListMarksThisDeviceAndRevokesAnotherAfterConfirming() {
        val other = loginElsewhere()
        openAccountCentre()
        action("登录设备管理")
        compose.waitFor(hasText("（当前设备）", substring = true))
        // This device has no 下线 of its own.
        compose.onAllNodes(hasContentDescription("下线", substring = true)).assertCountEquals(1)
        // Revoke the other phone, then confirm in the dialog.
        compose.click(hasContentDescription("让 Other phone 下线"))
        compose.click(hasText("下线"))
        compose.waitFor(hasText("设备已下线"))
        // The device is gone from the list, and its access token now gets a 401 from the server.
        compose.onAllNodesWithText("Other phone").assertCountEquals(0)
        val refused = assertThrows(AccountApiException::class.java) { runBlocking(Dispatchers.IO) { api.me(other.accessToken) } }
        assertEquals(401, refused.statusCode)
    }

    @Test
    fun logoutOfThisDeviceReturnsToTheBetaLogin() {
        openAccountCentre()
        action("退出登录")
        compose.click(hasText("退出"))
        compose.waitFor(hasText("内测登录"))
        // The 我的 tab is gone once logged out.
        compose.onAllNodesWithText("我的").assertCountEquals(0)
    }

    @Test
    fun logoutOfAllDevicesEndsTheOtherPhoneToo() {
        val other = loginElsewhere()
        openAccountCentre()
        action("退出所有设备")
        compose.click(hasText("退出"))
        compose.waitFor(hasText("内测登录"))
        // The other phone's refresh is refused too, so its whole session ended, not only its
        // access token.
        val refused = assertThrows(AccountApiException::class.java) { runBlocking(Dispatchers.IO) { api.refresh(other) } }
        assertEquals(401, refused.statusCode)
    }

    @Test
    fun deletionRefusesAWrongCodeThenDeletesWithTheRightOne() {
        openAccountCentre()
        action("注销账号")
        compose.click(hasContentDescription("获取验证码"))
        // The login's code was used up, so the one there now is the deletion's.
        compose.waitUntil(30_000) { StubServers.smsCode(TEST_PHONE) != null }
        val code = StubServers.smsCode(TEST_PHONE)!!
        // Any code but the real one: 111111 if the real one is 000000, otherwise 000000.
        input("验证码", if (code == "000000") "111111" else "000000")
        compose.click(hasContentDescription("确认注销"))
        // A wrong code keeps the account and this page.
        compose.waitFor(hasText("验证码错误或已过期。"))
        // Replace rather than input, since the wrong code is still in the field and input would
        // add to it.
        compose.onNode(hasSetTextAction() and hasText("验证码")).performTextReplacement(code)
        compose.click(hasContentDescription("确认注销"))
        compose.waitFor(hasText("内测登录"))
    }

    @Test
    fun aSessionTheServerRefusesLogsTheAppOut() {
        openAccountCentre()
        compose.click(hasText("返回"))
        // Another phone of the account takes this device off; its tokens stop working.
        val other = loginElsewhere()
        // This device is the one in the list not named Other phone.
        val thisDevice = runBlocking(Dispatchers.IO) { api.devices(other.accessToken) }.first { it.deviceName != "Other phone" }
        runBlocking(Dispatchers.IO) { api.revokeDevice(other.accessToken, thisDevice.id) }
        // Opening the centre again makes the app use its revoked session, and the refusal sends it
        // back to the login.
        compose.click(hasContentDescription("账号中心"))
        compose.waitFor(hasText("内测登录"))
    }
}
