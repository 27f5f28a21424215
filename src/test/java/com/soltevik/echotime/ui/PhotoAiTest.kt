/*
 * Exercises the AI 描述 and 识别文字 actions on the first photo's detail in MainActivity against the
 * servers StubServers provides. The tests cover the consent dialog before the first task and the
 * quote that must be confirmed before a task runs. They also cover writing a description into the
 * photo's note, copying recognised text, one retry after the upload storage refuses, and
 * cancelling or resuming a task. Server behaviour is changed by swapping the HTTP handler kept in
 * a system property, or through StubServers.holdAiResults.
 */
package com.soltevik.echotime.ui

import android.content.ClipboardManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.passGates
import com.soltevik.echotime.screenTexts
import com.soltevik.echotime.waitFor
import com.sun.net.httpserver.HttpHandler
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/** AI 描述 and 识别文字 on one photo from its detail, on the stand-in's free monthly quota. */
@RunWith(RobolectricTestRunner::class)
class PhotoAiTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private fun openFirstPhoto() {
        grantPhotoAccess()
        compose.passGates()
        compose.click(photoRow(1))
        // The detail is open once its image carries this content description.
        compose.waitFor(hasContentDescription("图片1，双击查看详情"))
    }

    @Test
    fun theFirstTaskAsksForTheConsentAndAnAcceptedOneIsNotAskedAgain() {
        openFirstPhoto()
        compose.click(hasContentDescription("AI 描述"))
        compose.waitFor(hasText("AI 功能提示"))
        assertTrue(compose.screenTexts().any { it.startsWith("替身服务：") })
        // Refused: nothing is quoted.
        compose.click(hasText("取消"))
        assertTrue(compose.screenTexts().none { it.startsWith("本次") })
        compose.click(hasContentDescription("AI 描述"))
        compose.click(hasText("同意并继续"))
        // Once consent is accepted, the quote for one use of the quota follows at once.
        compose.waitFor(hasText("本次使用 1 次额度"))
        compose.click(hasText("取消"))
        // The server has the consent now, so the next task goes straight to its quote.
        compose.click(hasContentDescription("AI 描述"))
        compose.waitFor(hasText("本次使用 1 次额度"))
        // The consent dialog's title is absent, so consent was not asked for a second time.
        assertFalse(compose.screenTexts().contains("AI 功能提示"))
    }

    @Test
    fun aPhotoIsDescribedIntoItsNoteAndItsTextIsReadAndCopied() {
        openFirstPhoto()
        compose.click(hasContentDescription("AI 描述"))
        compose.click(hasText("同意并继续"))
        compose.click(hasText("确认"))
        compose.waitFor(hasText("AI 描述已生成"))
        assertTrue(compose.screenTexts().containsAll(listOf("追加到备注", "替换备注", "复制", "重新生成")))
        compose.click(hasText("追加到备注"))
        // Appending puts the generated text in the note, which then shows in the detail's content
        // description.
        compose.waitFor(hasContentDescription("色调的照片", substring = true))
        // 识别文字 sits under 更多 in the default menu.
        compose.click(hasContentDescription("更多"))
        compose.click(hasText("识别文字"))
        compose.click(hasText("确认"))
        compose.waitFor(hasText("文字识别已完成"))
        assertTrue(compose.screenTexts().containsAll(listOf("复制", "重新识别")))
        compose.click(hasText("复制"))
        val clipboard = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(ClipboardManager::class.java)
        val copied = clipboard!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied text must be non-blank and equal to a text on screen; the assertion's message
        // is the copied text itself.
        assertTrue(copied, copied.isNotBlank() && compose.screenTexts().contains(copied))
    }

    @Test
    fun anUploadTheStorageRefusesIsTriedOnceMoreUnderANewPlan() {
        openFirstPhoto()
        // The storage refuses the first upload's credentials.
        val refused = AtomicInteger()
        @Suppress("UNCHECKED_CAST")
        val target = System.getProperties()["stubs.StubServers.handler"] as AtomicReference<HttpHandler>
        val standIn = target.get()
        target.set(HttpHandler { exchange ->
            if (exchange.requestHeaders.getFirst("Host")?.startsWith("uploads.") != true || refused.getAndIncrement() > 0) {
                standIn.handle(exchange)
            } else {
                // The request body is read before the 403 is sent, with -1 meaning no response
                // body.
                exchange.requestBody.readBytes()
                exchange.sendResponseHeaders(403, -1)
                exchange.close()
            }
        })
        compose.click(hasContentDescription("AI 描述"))
        compose.click(hasText("同意并继续"))
        compose.click(hasText("确认"))
        compose.waitFor(hasText("AI 描述已生成"))
        // Two counts mean exactly two upload requests: the first got 403 and raised the count to
        // 1, and the second passed through and raised it to 2. A further upload would make it 3.
        assertEquals(2, refused.get())
    }

    private val viewModel get() = ViewModelProvider(compose.activity)[EchoTimeViewModel::class.java]

    /** Confirms the quote of AI 描述 and waits until the image is uploaded and the task runs. */
    private fun describeUntilRunning() {
        compose.click(hasContentDescription("AI 描述"))
        compose.click(hasText("确认"))
        // Waits only for uploadFinished on the operation, so the task itself may still be running.
        compose.waitUntil(60_000) { compose.waitForIdle(); viewModel.state.value.aiPhotoOperation?.uploadFinished == true }
    }

    @Test
    fun aRunningTaskIsCancelledAndAnInterruptedOneIsTakenUpAtTheNextAttempt() {
        openFirstPhoto()
        // With results held the task keeps running, so it can be cancelled and then interrupted
        // below.
        StubServers.holdAiResults(true)
        compose.click(hasContentDescription("AI 描述"))
        compose.click(hasText("同意并继续"))
        // Consent is given and the quote dismissed, so describeUntilRunning starts from the quote
        // alone.
        compose.click(hasText("取消"))
        describeUntilRunning()
        compose.click(hasText("取消"))
        compose.waitFor(hasText("已取消，本次不扣费。"))
        // Interrupted: the app's view model goes away while the task runs.
        describeUntilRunning()
        // The id of the task that is running when the view model is dropped.
        val interrupted = viewModel.state.value.aiPhotoOperation!!.taskId!!
        val scenario = compose.activityRule.scenario
        // Clearing the store before recreate() keeps the recreated activity from getting the old
        // view model back.
        scenario.onActivity { it.viewModelStore.clear() }
        scenario.recreate()
        // Results are released only after the old view model is gone.
        StubServers.holdAiResults(false)
        // The app comes back on the detail or on the list.
        val detail = hasContentDescription("图片1，双击查看详情")
        compose.waitUntil(60_000) { listOf(detail, photoRow(1)).any { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() } }
        // Opens the detail when the app came back on the list.
        if (compose.onAllNodes(detail).fetchSemanticsNodes().isEmpty()) compose.click(photoRow(1))
        compose.click(hasContentDescription("AI 描述"))
        compose.click(hasText("确认"))
        compose.waitFor(hasText("AI 描述已生成"))
        // The result is the interrupted task's; the new quote was not used for another one.
        var tasks = emptyList<com.soltevik.echotime.data.ai.AiTaskResponse>()
        val repository = viewModel.aiRepository
        // Listed on another thread, which is joined before tasks is read.
        thread { runBlocking { tasks = repository.listTasks("image").items } }.join()
        assertEquals(listOf(interrupted), tasks.filter { it.status == "succeeded" }.map { it.taskId })
        // Two tasks in all, the cancelled one and the interrupted one, so the quote confirmed
        // after recreation started no third task.
        assertEquals(2, tasks.size)
    }
}
