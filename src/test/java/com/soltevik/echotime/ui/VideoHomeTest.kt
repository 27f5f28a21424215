/*
 * Holds the video-row matchers and helpers the video UI tests share, plus a test of the video
 * home's list, day and note filters, and multi-select. Rows are found only by content description:
 * VIDEO_LABEL splits it into an optional 已选中 prefix, the row number, the duration and an optional
 * tail. videoRow and anyVideoRow match against that. openVideoHome grants READ_MEDIA_VIDEO through
 * Robolectric before passing the gates, then opens the 视频 tab and waits for row 2.
 */
package com.soltevik.echotime.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.passGates
import com.soltevik.echotime.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The video rows' spoken labels, e.g. "视频1，拍摄时间：2025年6月13日 8点00分，时长：0分03秒。". */
internal val VIDEO_LABEL = Regex("(已选中，)?视频(\\d+)，拍摄时间：\\d{4}年\\d+月\\d+日 \\d+点\\d{2}分，时长：(\\d+分\\d{2}秒)(，.*)?。")

/**
 * Group 1 is the 已选中， prefix or empty, so a selected row fails videoRow(n) and needs selected =
 * true; group 2 must equal the number as text.
 */
internal fun videoRow(number: Int, selected: Boolean = false) = SemanticsMatcher("video row $number") { node ->
    val match = node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()?.let { VIDEO_LABEL.matchEntire(it) }
    match != null && match.groupValues[2] == number.toString() && (match.groupValues[1].isNotEmpty() == selected)
}

/**
 * Any row that fits VIDEO_LABEL, selected or not, whatever its number.
 */
internal val anyVideoRow = SemanticsMatcher("video row") { node ->
    node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()?.let { VIDEO_LABEL.matches(it) } == true
}

/**
 * Labels of the rows present in the unmerged tree, in tree order; a label is the first entry of
 * its ContentDescription list.
 */
internal fun ComposeTestRule.videoLabels(): List<String> =
    onAllNodes(anyVideoRow, useUnmergedTree = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.ContentDescription].first() }

internal fun grantVideoAccess() {
    // Granted on Robolectric's shadow of the application, so permission checks see it granted
    // without a prompt.
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
}

/** Past the gates to the 视频 page, with its two stand-in videos listed. */
internal fun ComposeTestRule.openVideoHome() {
    grantVideoAccess()
    passGates()
    click(hasText("视频"))
    // Row 2 showing means both videos are listed.
    waitFor(videoRow(2))
}

@RunWith(RobolectricTestRunner::class)
class VideoHomeTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    @Test
    fun videoHomeListsFiltersByDayAndSelectsSeveral() {
        compose.openVideoHome()
        // The 3 s clip of June 2025 and the 2 s clip of May 2025.
        assertEquals(setOf("0分03秒", "0分02秒"), compose.videoLabels().map { VIDEO_LABEL.matchEntire(it)!!.groupValues[3] }.toSet())

        compose.click(hasContentDescription("筛选"))
        compose.click(hasText("按时间筛选"))
        // The day item carries its date and video count; picking 05月02日 should leave only the
        // 0分02秒 clip.
        compose.click(hasText("2025年05月02日，共1个视频"))
        compose.waitFor(hasText("日期筛选：2025年05月02日"))
        // The filter label alone does not prove the list has changed, so the rows are counted as
        // well.
        compose.waitUntil(5_000) { compose.videoLabels().size == 1 }
        assertEquals("0分02秒", VIDEO_LABEL.matchEntire(compose.videoLabels().single())!!.groupValues[3])
        compose.click(hasContentDescription("清除筛选，返回视频主页"))
        compose.waitFor(videoRow(2))

        // No video has a note yet: the 已备注 status leaves the list empty.
        compose.click(hasContentDescription("筛选"))
        compose.click(hasText("已备注"))
        compose.waitFor(hasText("暂无视频"))
        compose.click(hasContentDescription("清除筛选，返回视频主页"))

        compose.waitFor(videoRow(1))
        compose.onNode(videoRow(1)).performTouchInput { longClick() }
        compose.waitFor(hasText("已选1个视频"))
        compose.onNode(videoRow(2)).performClick()
        compose.waitFor(hasText("已选2个视频"))
        // Selected rows carry the 已选中， prefix, which only selected = true matches.
        compose.waitFor(videoRow(2, selected = true))
        // 取消全选 empties the selection but stays in multi-select at 已选0个视频; 退出多选 then leaves it.
        compose.click(hasContentDescription("取消全选"))
        compose.waitFor(hasText("已选0个视频"))
        compose.click(hasContentDescription("退出多选"))
        compose.waitFor(hasText("已退出多选模式"))
        compose.waitFor(videoRow(1))
    }
}
