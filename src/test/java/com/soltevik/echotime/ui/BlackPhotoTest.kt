package com.soltevik.echotime.ui

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.TEST_PHONE
import com.soltevik.echotime.click
import com.soltevik.echotime.passGates
import com.soltevik.echotime.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubMediaStore
import stubs.StubServers

/** 查找全黑图片 from the photo home's menu: the scan decodes the pixels, so the graphics are native. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BlackPhotoTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private val viewModel get() = ViewModelProvider(compose.activity)[EchoTimeViewModel::class.java]

    private fun waitState(condition: () -> Boolean) = compose.waitUntil(60_000) {
        compose.waitForIdle()
        condition()
    }

    private fun openMenuEntry() {
        grantPhotoAccess()
        compose.passGates()
        compose.waitFor(photoRow(5))
        compose.click(hasContentDescription("更多操作"))
        compose.waitFor(hasText("查找全黑图片"))
    }

    /** Opens the scan and waits for it to go through the five photos; returns the black one's key. */
    private fun scanToTheEnd(): String {
        openMenuEntry()
        compose.onNode(hasText("查找全黑图片")).performClick()
        waitState { viewModel.blackPhotos.state.value.let { !it.running && it.processed == 5 } }
        compose.waitFor(hasText("疑似全黑 1 张"))
        return viewModel.blackPhotos.state.value.candidates.single()
    }

    @Test
    fun theScanFindsTheBlackPhotoAndItsDeleteGoesThroughTheSystemConfirmation() {
        openMenuEntry()
        // The scan starts with the click and decodes its first photo off the main thread; paused
        // before that photo comes back, it stops after it, and 继续检测 goes on from there.
        compose.onNode(hasText("查找全黑图片")).performClick()
        compose.runOnUiThread { viewModel.blackPhotos.pause() }
        waitState { !viewModel.blackPhotos.state.value.running }
        val paused = viewModel.blackPhotos.state.value.processed
        assertTrue("processed $paused", paused < 5)
        compose.waitFor(hasText("已暂停 $paused／5"))
        compose.click(hasText("继续检测"))
        // One of the stand-in's five photos is nearly all black.
        waitState { viewModel.blackPhotos.state.value.let { !it.running && it.processed == 5 } }
        compose.waitFor(hasText("疑似全黑 1 张"))
        val scan = viewModel.blackPhotos.state.value
        val black = scan.candidates.single()
        compose.waitFor(photoRow(scan.keys.indexOf(black) + 1))

        compose.click(hasText("多选操作"))
        compose.click(hasText("删除选中"))
        compose.waitFor(hasText("删除图片"))
        val before = shadowOf(compose.activity).lastIntentSenderRequest
        compose.click(hasText("删除") and hasAnyAncestor(isDialog()))
        waitState { shadowOf(compose.activity).lastIntentSenderRequest.let { it != null && it !== before } }
        assertEquals(1, StubMediaStore.answerDeleteRequest(compose.activity, ok = true).size)
        waitState { viewModel.state.value.allPhotos.size == 4 }
        assertTrue(viewModel.state.value.allPhotos.none { it.photoKey == black })
        compose.waitFor(hasText("未发现疑似全黑图片"))

        // Back in the list, four photos are left.
        compose.click(hasText("暂停并离开"))
        compose.waitFor(photoRow(4))
        assertTrue(compose.onAllNodes(photoRow(5), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun keepingTheSelectedBlackPhotoTakesItOffTheCandidatesAndKeepsThePhoto() {
        val black = scanToTheEnd()
        compose.click(hasText("多选操作"))
        compose.waitFor(hasText("已选 1 张"))
        compose.click(hasText("保留选中", substring = true))
        compose.waitFor(hasText("本次结果已处理完"))
        assertEquals(setOf(black), viewModel.blackPhotos.state.value.excluded)
        // The kept photo is stored with the session, so a restored session leaves it out too.
        val stored = compose.activity.getSharedPreferences("black_photo_scan", Context.MODE_PRIVATE).getString("session", null)
        assertEquals(black, JSONObject(stored!!).getJSONArray("excluded").getString(0))
        // Nothing was deleted: back in the list, all five photos are there.
        compose.click(hasText("暂停并离开"))
        compose.waitFor(photoRow(5))
        assertEquals(5, viewModel.state.value.allPhotos.size)
    }

    @Test
    fun theAiReviewNeedsTheEnhancedPackageAndThenShowsItsResultOnTheBlackPhoto() {
        val black = scanToTheEnd()
        // The unpaid account is refused, as for every batch AI job.
        compose.click(hasText("AI 逐张复核"))
        compose.waitFor(hasText("AI 复核需要增强权益包。"))
        Espresso.pressBack()
        compose.waitFor(hasText("疑似全黑 1 张"))

        StubServers.setEnhanced(TEST_PHONE)
        compose.click(hasText("AI 逐张复核"))
        compose.click(hasText("同意以上 AI 数据处理说明"))
        compose.click(hasContentDescription("开始复核"))
        waitState { black in viewModel.blackPhotos.state.value.reviews }
        val draft = viewModel.blackPhotos.state.value.reviews.getValue(black).draft
        assertTrue(draft, draft.contains("几乎全黑"))
        compose.waitFor(hasText("已处理 1／1 张"))
        compose.waitFor(hasContentDescription(draft, substring = true))
        // Back in the candidate list, the black photo reads the review's text.
        compose.click(hasText("返回"))
        compose.waitFor(hasText("疑似全黑 1 张"))
        compose.waitFor(hasContentDescription(draft, substring = true))
    }
}
