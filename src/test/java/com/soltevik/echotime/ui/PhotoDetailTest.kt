package com.soltevik.echotime.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.passGates
import com.soltevik.echotime.screenTexts
import com.soltevik.echotime.waitFor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The photo detail on the default screen: a tall one keeps text input from going idle. */
@RunWith(RobolectricTestRunner::class)
class PhotoDetailTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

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
        // 添加到 opens the album picker for this photo.
        compose.click(hasContentDescription("添加到"))
        compose.waitFor(hasText("添加到图集"))
        Espresso.pressBack()
        compose.waitFor(hasContentDescription("图片1，双击查看详情"))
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
