package com.soltevik.echotime.ui

import android.app.Application
import android.content.pm.ServiceInfo
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubMediaStore
import stubs.StubServers

/** 批量识别未备注图片 from the photo home's menu: its run in the background, pause and resume, retry and result detail. */
// A tall screen, so that the whole list of five photos is laid out at once.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PhotoBatchTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    private val folder = TemporaryFolder()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(folder).around(compose)

    /** A row of the batch's results (the photo list's rows offer other actions). */
    private fun batchRow(number: Int) = photoRow(number) and SemanticsMatcher("batch result") { node ->
        node.config.getOrNull(SemanticsActions.CustomActions)?.any { it.label == "继续提问" } == true
    }

    /** 批量识别未备注图片 from the photo list's menu, its AI notice agreed and 开始识别. */
    private fun startBatch() {
        openMenuEntry("批量识别未备注图片")
        compose.click(hasText("同意以上 AI 数据处理说明"))
        compose.click(hasContentDescription("开始识别"))
    }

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
        startBatch()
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
    fun theBatchGoesOnInTheBackgroundUntilTheSystemEndsItAndIsResumedFromTheDialog() {
        StubServers.setEnhanced(TEST_PHONE)
        // The AI tasks stay running, as a slow provider's would.
        StubServers.holdAiResults(true)
        startBatch()
        // The batch is recorded and running.
        compose.waitFor(hasText("暂停"))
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
        // Back in the app, the user goes on from the dialog and the batch finishes.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        StubServers.holdAiResults(false)
        compose.click(hasText("继续识别"))
        compose.waitFor(hasText("已处理 5／5 张"))
        assertTrue(compose.screenTexts().none { it.endsWith("张识别失败") })
    }

    @Test
    fun theDialogsPauseWaitsForTheTaskUnderWayAndContinueFinishesTheBatch() {
        StubServers.setEnhanced(TEST_PHONE)
        StubServers.holdAiResults(true)
        startBatch()
        // While the first photo is being recognized, 暂停 lets its task end and stops before the next.
        compose.waitUntil(60_000) { compose.screenTexts().any { it.endsWith("，识别中") } }
        compose.click(hasText("暂停"))
        compose.waitFor(hasText("当前任务完成后暂停"))
        StubServers.holdAiResults(false)
        compose.waitFor(hasText("已处理 1／5 张"))
        compose.click(hasText("继续识别"))
        compose.waitFor(hasText("已处理 5／5 张"))
    }

    // Native graphics decode the real bytes; the legacy shadow makes a 100×100 bitmap of any file.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoTheAppCannotReadFailsAndIsRecognizedAgainByTheRetry() {
        // One more photo whose file is not yet a whole image (as a copy still being written).
        val media = folder.newFolder("media")
        File("stubs/media").copyRecursively(media)
        val unfinished = File(media, "unfinished.jpg").apply { writeText("not an image yet") }
        StubMediaStore.install(media)
        StubServers.setEnhanced(TEST_PHONE)
        startBatch()
        compose.waitFor(hasText("1 张识别失败"))
        assertTrue(compose.screenTexts().any { it.contains("当前图片格式暂不支持 AI 处理") })
        // Once the file is whole, the retry runs that photo again and writes its note.
        File(media, "sky-blue.jpg").copyTo(unfinished, overwrite = true)
        compose.click(hasText("重试未完成的图片"))
        compose.waitUntil(60_000) {
            compose.screenTexts().let { texts -> "完成" in texts && texts.none { it.contains("识别失败") } }
        }
        compose.waitFor(hasText("已处理 6／6 张"))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aResultIsReadAloudAskedAboutAndItsNoteRewrittenInItsDetail() {
        StubServers.setEnhanced(TEST_PHONE)
        startBatch()
        compose.waitFor(hasText("已处理 5／5 张"))
        // 朗读详细描述 on a result row has the screen reader speak the result's description.
        val accessibility = shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(AccessibilityManager::class.java))
        val spoken = { accessibility.sentAccessibilityEvents.filter { it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT }.map { it.text.joinToString() } }
        accessibility.setEnabled(true)
        compose.onNode(batchRow(1)).performCustomAccessibilityActionWithLabel("朗读详细描述")
        compose.waitUntil(60_000) { compose.waitForIdle(); spoken().isNotEmpty() }
        // The row opens its detail, whose description is the one spoken.
        compose.click(batchRow(1))
        compose.waitFor(hasText("AI 识别"))
        val texts = compose.screenTexts()
        assertTrue(texts[texts.indexOf("AI 识别") + 1] in spoken())
        accessibility.setEnabled(false)
        // A follow-up question is answered from the result.
        compose.click(hasContentDescription("继续提问"))
        compose.onNode(hasSetTextAction() and hasText("问题")).performTextInput("主要颜色是什么")
        compose.click(hasContentDescription("发送问题"))
        compose.waitFor(hasText("问：主要颜色是什么"))
        compose.waitFor(hasText("根据识别结果：", substring = true))
        compose.click(hasText("返回"))
        // The note draft, rewritten, replaces the note the batch wrote once the user confirms.
        compose.onNode(hasSetTextAction() and hasText("备注草稿")).performTextReplacement("蓝天下的合影")
        compose.click(hasContentDescription("保存为备注"))
        compose.click(hasText("覆盖保存"))
        compose.waitFor(hasContentDescription("图片1，蓝天下的合影"))
    }
}
