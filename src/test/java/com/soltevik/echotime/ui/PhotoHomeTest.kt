package com.soltevik.echotime.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.passGates
import com.soltevik.echotime.screenTexts
import com.soltevik.echotime.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The photo rows' spoken labels, e.g. "图片1，拍摄时间：2024年5月1日 8点05分。". */
internal val PHOTO_LABEL = Regex("(已选中，)?图片(\\d+)，拍摄时间：\\d{4}年\\d+月\\d+日 \\d+点\\d{2}分(，.*)?。")

internal fun photoRow(number: Int, selected: Boolean = false) = SemanticsMatcher("photo row $number") { node ->
    val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()
    val match = description?.let { PHOTO_LABEL.matchEntire(it) }
    match != null && match.groupValues[2] == number.toString() && (match.groupValues[1].isNotEmpty() == selected)
}

internal fun grantPhotoAccess() {
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
}

@RunWith(RobolectricTestRunner::class)
class PhotoHomeTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private fun photoLabels(): List<String> =
        compose.onAllNodes(SemanticsMatcher("photo row") { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()?.let { PHOTO_LABEL.matches(it) } == true
        }, useUnmergedTree = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.ContentDescription].first() }

    @Test
    fun photoHomeListsEveryPhotoWithItsLabelAndTogglesTheSortOrder() {
        grantPhotoAccess()
        compose.passGates()
        // The five images of the stand-in media store, numbered from 1 in the list's order.
        compose.waitFor(photoRow(5))
        val newestFirst = photoLabels()
        assertEquals((1..5).toList(), newestFirst.map { PHOTO_LABEL.matchEntire(it)!!.groupValues[2].toInt() })
        compose.click(hasContentDescription("排序：日期新到旧"))
        compose.waitFor(hasText("已按最近加入旧到新排序"))
        compose.waitFor(hasContentDescription("排序：日期旧到新"))
        // The same times, now oldest first: the list reads in the other order.
        val times = { labels: List<String> -> labels.map { it.substringAfter("，") } }
        assertEquals(times(newestFirst).reversed(), times(photoLabels()))
    }

    @Test
    fun withoutMediaAccessThePhotoHomeAsksForItAndLoadsOnceGranted() {
        compose.passGates()
        compose.click(hasContentDescription("授权访问照片", substring = true))
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_MEDIA_IMAGES in request.requestedPermissions)
        // The user allows it in the system's dialog.
        grantPhotoAccess()
        compose.activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        compose.waitFor(photoRow(5))
    }

    @Test
    fun aPhotoOpensInItsDetailWithTheMenuInOrderAndItsNoteAndPropertiesAreShown() {
        grantPhotoAccess()
        compose.passGates()
        compose.click(photoRow(1))
        compose.waitFor(hasContentDescription("图片1，双击查看详情"))
        // The default bottom menu: AI 描述, 分享, 添加到 in that order, the rest under 更多.
        val texts = compose.screenTexts()
        val menu = listOf("AI 描述", "分享", "添加到", "更多").map { texts.indexOf(it) }
        assertTrue(menu.toString(), menu.all { it >= 0 } && menu == menu.sorted())
        compose.click(hasContentDescription("下一张"))
        compose.waitFor(hasContentDescription("图片2，双击查看详情"))
        compose.click(hasContentDescription("手动备注"))
        compose.onNode(hasSetTextAction() and hasText("备注")).performTextInput("海边的日落")
        compose.click(hasText("保存"))
        compose.waitFor(hasContentDescription("备注：海边的日落"))
        compose.click(hasContentDescription("图片2，双击查看详情"))
        compose.waitFor(hasText("类型：图片"))
        assertTrue(compose.screenTexts().any { it.startsWith("文件名：") && it.endsWith(".jpg") })
        compose.click(hasText("关闭"))
        Espresso.pressBack()
        // Back in the list, the row reads the note after the time.
        compose.waitFor(hasContentDescription("，海边的日落。", substring = true))
    }
}
