package com.soltevik.echotime.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.TEST_PHONE
import com.soltevik.echotime.click
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.passGates
import com.soltevik.echotime.screenTexts
import com.soltevik.echotime.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/** 批量识别未备注图片 from the photo home's menu (job 42) and 查找全黑图片 (job 43). */
@RunWith(RobolectricTestRunner::class)
class PhotoBatchTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private fun openMenuEntry(label: String, beforeMenu: () -> Unit = {}) {
        grantPhotoAccess()
        compose.passGates()
        beforeMenu()
        compose.waitFor(photoRow(1))
        compose.click(hasContentDescription("更多操作"))
        compose.click(hasText(label))
    }

    private fun storedNotes(): Map<String, String> = runBlocking(Dispatchers.IO) {
        EchoTimeDatabase.get(ApplicationProvider.getApplicationContext()).photoNoteDao().getAll()
            .filter { it.noteText.isNotBlank() }.associate { it.photoKey to it.noteText }
    }

    @Test
    fun onTheUnpaidAccountTheBatchIsNotEligibleAndLeadsToTheBenefits() {
        openMenuEntry("批量识别未备注图片")
        compose.waitFor(hasText("批量识别需要增强权益包", substring = true))
        compose.click(hasText("查看增强权益"))
        compose.waitFor(hasText("暂无已开通的权益包"))
        assertTrue(compose.screenTexts().none { it.startsWith("批量识别需要") })
    }

    @Test
    fun withTheEnhancedPackageABatchRunsAndSavesANoteForEveryUnnotedPhoto() {
        openMenuEntry("批量识别未备注图片") { StubServers.setEnhanced(TEST_PHONE) }
        compose.waitFor(hasText("本次识别 5 张"))
        compose.click(hasText("同意以上 AI 数据处理说明"))
        compose.click(hasContentDescription("开始识别"))
        // Five uploads and pixel statistics take the stand-in a while under Robolectric.
        compose.waitUntil(180_000) { storedNotes().size == 5 }
        compose.waitFor(hasText("已处理 5／5 张"))
        // The stand-in describes the pixels: the black photo's note says so.
        assertTrue(storedNotes().values.any { it.contains("整体几乎全黑") })
        assertEquals(5, storedNotes().size)
    }
}
