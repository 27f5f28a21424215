/*
 * Drives the video AI description from the video home through the consent screen to its quote. It
 * runs once on an account with no time points, where the quote only leads to top-up, and once
 * after the server is given 100 points, where a description is generated and appended to the note.
 * Both tests share describeFirstVideo, which ends with the quote on screen.
 */
package com.soltevik.echotime.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.TEST_PHONE
import com.soltevik.echotime.click
import com.soltevik.echotime.screenTexts
import com.soltevik.echotime.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/** AI 描述 of a video: charged in time points only. */
@RunWith(RobolectricTestRunner::class)
class VideoAiTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * StandInsRule is the outer rule, so its set-up runs before the compose rule launches
     * MainActivity and its tear-down runs after.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private fun describeFirstVideo() {
        compose.openVideoHome()
        compose.click(videoRow(1))
        compose.click(hasContentDescription("AI 描述"))
        compose.click(hasText("同意并继续"))
    }

    @Test
    fun onTheUnpaidAccountTheQuoteCannotBeConfirmed() {
        describeFirstVideo()
        compose.waitFor(hasText("本次需要", substring = true))
        assertTrue(compose.screenTexts().contains("时光点余额 0，不足以支付本次费用。"))
        // With a zero balance no 确认 button is offered; 去充值 is the only way on.
        assertFalse(compose.screenTexts().contains("确认"))
        compose.click(hasText("去充值"))
        compose.waitFor(hasText("时光点充值"))
    }

    @Test
    fun withTimePointsTheVideoIsDescribedIntoItsNote() {
        describeFirstVideo()
        compose.waitFor(hasText("本次需要", substring = true))
        compose.click(hasText("取消"))
        StubServers.setPoints(TEST_PHONE, 100)
        // No 同意并继续 is clicked this time, and 确认 is tapped straight after, now payable with the 100
        // points set above.
        compose.click(hasContentDescription("AI 描述"))
        compose.click(hasText("确认"))
        compose.waitFor(hasText("视频 AI 描述已生成"))
        assertTrue(compose.screenTexts().any { it.contains("\n画面：") })
        compose.click(hasText("追加到备注"))
        compose.waitFor(hasContentDescription("备注：一段时长", substring = true))
    }
}
