/*
 * Covers the screen opened from a video row: play and pause through the play area's state
 * description, seeking and spoken progress through its custom accessibility actions, swiping
 * between videos and scrubbing in fullscreen. A second test opens the note editor from a row's 备注
 * action, checks that a blank note is refused, and finds the saved text in the row's spoken label.
 * The playback test expects the announced positions to use the duration listed for the first row.
 */
package com.soltevik.echotime.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.screenTexts
import com.soltevik.echotime.waitFor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * performCustomAccessibilityActionWithLabel is an experimental test API, hence the opt-in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VideoDetailTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    /**
     * The play area of video 1 while the control bar is hidden; with the bar shown its label ends
     * in 隐藏播控栏 instead.
     */
    private val area1 = hasContentDescription("视频1播放区域，双击展开播控栏")

    @Test
    fun theDetailPlaysPausesSeeksSwitchesAndScrubsInFullscreen() {
        compose.openVideoHome()
        // Group 3 of VIDEO_LABEL is the duration, e.g. 0分03秒, read from the first row in tree
        // order and taken to be 视频1.
        val duration = VIDEO_LABEL.matchEntire(compose.videoLabels().first())!!.groupValues[3]
        compose.click(videoRow(1))
        compose.waitFor(area1 and hasStateDescription("播放中"))
        // A tap pauses, another plays again.
        compose.onNode(area1).performClick()
        compose.waitFor(area1 and hasStateDescription("已暂停"))
        compose.onNode(area1).performClick()
        compose.waitFor(area1 and hasStateDescription("播放中"))
        // +10 s stops at the end of the clip, -10 s at its start; 播报进度 says where it is.
        compose.onNode(area1).performCustomAccessibilityActionWithLabel("暂停")
        compose.onNode(area1).performCustomAccessibilityActionWithLabel("快进10秒")
        compose.onNode(area1).performCustomAccessibilityActionWithLabel("播报进度")
        compose.waitFor(hasText("当前 $duration，共 $duration"))
        compose.onNode(area1).performCustomAccessibilityActionWithLabel("快退10秒")
        compose.onNode(area1).performCustomAccessibilityActionWithLabel("播报进度")
        compose.waitFor(hasText("当前 0分00秒，共 $duration"))
        // A swipe to the left shows the next video, to the right the one before; past the first it says so.
        compose.onNode(area1).performTouchInput { swipeLeft() }
        compose.waitFor(hasContentDescription("视频2播放区域，双击展开播控栏"))
        compose.onNode(hasContentDescription("视频2播放区域，双击展开播控栏")).performTouchInput { swipeRight() }
        compose.waitFor(area1)
        // Swiping right on the first video stays put and the app says so.
        compose.onNode(area1).performTouchInput { swipeRight() }
        compose.waitFor(hasText("已经是第一个视频"))
        // Fullscreen: a drag to the right scrubs forwards and says where it went.
        compose.click(hasContentDescription("展开播控栏"))
        // 全屏 may lie outside the visible part of the control bar, so it is scrolled into view
        // before the click.
        compose.onNode(hasContentDescription("全屏")).performScrollTo().performClick()
        // In fullscreen with the bar shown the area's label ends in 隐藏播控栏; a right swipe scrubs
        // forward from 0分00秒.
        compose.onNode(hasContentDescription("视频1播放区域，双击隐藏播控栏")).performTouchInput { swipeRight() }
        compose.click(hasContentDescription("隐藏播控栏"))
        compose.onNode(area1).performCustomAccessibilityActionWithLabel("播报进度")
        // Any position from 0分01秒 to 0分09秒 passes, since the swipe's distance sets how far it
        // goes; matches checks the whole text.
        compose.waitUntil(10_000) { compose.screenTexts().any { Regex("当前 0分0[1-9]秒，共 $duration").matches(it) } }
    }

    @Test
    fun aNoteIsRefusedWhenBlankThenSavedAndShownInTheList() {
        compose.openVideoHome()
        // 备注 is a custom accessibility action on the row itself.
        compose.onNode(videoRow(1)).performCustomAccessibilityActionWithLabel("备注")
        compose.waitFor(hasSetTextAction())
        compose.click(hasText("保存"))
        compose.waitFor(hasText("视频备注不能为空。"))
        compose.onNode(hasSetTextAction()).performTextInput("生日 蛋糕")
        compose.click(hasText("保存"))
        compose.waitFor(hasText("备注已保存"))
        compose.waitFor(hasContentDescription("备注：生日 蛋糕"))
        // 添加到 opens the collection picker for this video.
        compose.click(hasContentDescription("添加到"))
        compose.waitFor(hasText("添加到影集"))
        compose.click(hasText("返回"))
        compose.click(hasContentDescription("返回"))
        compose.waitFor(videoRow(1))
        // The note follows the duration after a comma, which VIDEO_LABEL's optional fourth group
        // accepts.
        assertTrue(compose.videoLabels().first().endsWith("，生日 蛋糕。"))
    }
}
