package com.soltevik.echotime.ui

import android.app.Application
import android.content.pm.ServiceInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.TEST_PHONE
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServers

/** 批量识别未备注图片 from the photo home's menu (job 42), and its run in the background. */
// A tall screen, so that the whole list of five photos is laid out at once.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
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

    @Test
    fun onTheUnpaidAccountTheBatchIsNotEligibleAndLeadsToTheBenefits() {
        openMenuEntry("批量识别未备注图片")
        compose.waitFor(hasText("批量识别需要增强权益包", substring = true))
        compose.click(hasText("查看增强权益"))
        compose.waitFor(hasText("暂无已开通的权益包"))
        assertTrue(compose.screenTexts().none { it.startsWith("批量识别需要") })
    }

    @Test
    fun withTheEnhancedPackageTheBatchWritesTheNotesOfTheUnnotedPhotos() {
        StubServers.setEnhanced(TEST_PHONE)
        openMenuEntry("批量识别未备注图片")
        compose.click(hasText("同意以上 AI 数据处理说明"))
        compose.click(hasContentDescription("开始识别"))
        compose.waitFor(hasText("已处理 5／5 张"))
        assertTrue(compose.screenTexts().none { it.endsWith("张识别失败") })
        Espresso.pressBack()
        // Back in the list (the dialog closed), each row reads its new note after the time.
        val noted = SemanticsMatcher("noted photo row") { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()
                ?.let { PHOTO_LABEL.matchEntire(it) }?.groupValues?.get(3)?.isNotEmpty() == true
        }
        compose.waitUntil(60_000) {
            compose.onAllNodes(hasText("批量识别并备注"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(noted, useUnmergedTree = true).fetchSemanticsNodes().size == 5
        }
    }

    @Test
    fun theBatchGoesOnInTheBackgroundThroughItsServiceUntilTheSystemEndsIt() {
        StubServers.setEnhanced(TEST_PHONE)
        // The AI tasks stay running, as a slow provider's would.
        StubServers.holdAiResults(true)
        openMenuEntry("批量识别未备注图片")
        compose.click(hasText("同意以上 AI 数据处理说明"))
        compose.click(hasContentDescription("开始识别"))
        val app = ApplicationProvider.getApplicationContext<Application>()
        compose.waitUntil(60_000) {
            compose.waitForIdle()
            shadowOf(app).peekNextStartedService()?.component?.className == PhotoBatchForegroundService::class.java.name
        }
        lateinit var batch: PhotoBatchController
        compose.activityRule.scenario.onActivity { batch = ViewModelProvider(it)[EchoTimeViewModel::class.java].batchRuntime.photoBatch }
        // Away from the app the batch goes on, as the service keeps the process in the foreground.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(batch.state.value.running)
        // The system ends the service at its time limit: the batch pauses and says why.
        Robolectric.buildService(PhotoBatchForegroundService::class.java).create().get()
            .onTimeout(0, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        compose.waitUntil(60_000) { compose.waitForIdle(); !batch.state.value.running }
        assertEquals("后台运行时间已到，识别已暂停。", batch.state.value.pauseReason)
    }
}
