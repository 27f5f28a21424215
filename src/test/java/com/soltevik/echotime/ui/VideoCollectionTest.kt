/*
 * Exercises the 影集 tab of the video home: listing and sorting collections, creating, renaming and
 * removing them, removing one with its files through a system delete request, and adding or moving
 * selected videos through the collection picker. openVideoHomeWith seeds collections directly
 * through the view model's repository, refreshes the view model and waits until its state lists
 * them. The checks then read the screen's content descriptions and the same view model's state.
 */
package com.soltevik.echotime.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.data.repository.CreateVideoCollectionResult
import com.soltevik.echotime.waitFor
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubMediaStore

/** 影集: the collections of the video home, their menu and dialogs, and the collection picker. */
@RunWith(RobolectricTestRunner::class)
class VideoCollectionTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    /**
     * Looked up on each read from the activity's ViewModelProvider, so it is the instance the
     * screen itself uses.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[EchoTimeViewModel::class.java]

    /**
     * Matches the full spoken label, so the count must be exact: 旅行 with 2 videos matches only
     * "旅行，2个视频。双击进入，长按管理。".
     */
    private fun collectionRow(name: String, count: Int) = hasContentDescription("$name，${count}个视频。双击进入，长按管理。")

    /**
     * Names of the collection rows in tree order, taken as the label's text before the first
     * comma: "乙，2个视频。双击进入，长按管理。" gives 乙.
     */
    private fun collectionNamesInOrder(): List<String> =
        compose.onAllNodes(SemanticsMatcher("collection row") { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()?.endsWith("个视频。双击进入，长按管理。") == true
        }, useUnmergedTree = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.ContentDescription].first().substringBefore("，") }

    /** The video keys of the collection with this name. */
    private fun keysOf(name: String): Set<String> {
        val state = viewModel.state.value
        // first throws when no collection has that name; a collection without keys gives an empty
        // set.
        val id = state.videoCollections.first { it.collection.collectionName == name }.collection.collectionId
        return state.videoCollectionKeys[id].orEmpty()
    }

    /** Past the gates to the 视频 page, with collections already made (name to the indexes of its videos). */
    private fun openVideoHomeWith(vararg collections: Pair<String, List<Int>>) {
        compose.openVideoHome()
        val repository = viewModel.videoCollectionRepository
        val keys = viewModel.state.value.allVideos.map { it.videoKey }
        // The repository calls suspend, so they run under runBlocking on a separate thread, and
        // join waits for all of them before the refresh below.
        thread {
            runBlocking {
                // indexes point into allVideos as read above; the cast accepts only Created and
                // throws for any other result, such as a taken name.
                collections.forEach { (name, indexes) ->
                    val id = (repository.createCollection(name) as CreateVideoCollectionResult.Created).collectionId
                    repository.addToCollection(id, indexes.map { keys[it] })
                }
            }
        }.join()
        compose.runOnUiThread { viewModel.refreshVideos() }
        // The state holds the seeded collections once their count matches; waitForIdle in each
        // check lets pending UI work settle first.
        compose.waitUntil(30_000) { compose.waitForIdle(); viewModel.state.value.videoCollections.size == collections.size }
    }

    /**
     * For what shows once a change is saved: waitFor would scroll the pager away from the page
     * while it looks.
     */
    private fun waitShown(matcher: SemanticsMatcher) =
        compose.waitUntil(60_000) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A long press on a collection row opens its management menu, whose items are then found by
     * content description.
     */
    private fun openMenu(row: SemanticsMatcher) {
        compose.waitFor(row)
        compose.onNode(row).performTouchInput { longClick() }
        compose.waitForIdle()
    }

    /**
     * The long press on video 1 enters multi-select with it selected, and a plain click adds video
     * 2; each 已选 counter is awaited before the next step.
     */
    private fun selectBothVideos() {
        compose.waitFor(videoRow(1))
        compose.onNode(videoRow(1)).performTouchInput { longClick() }
        compose.waitFor(hasText("已选1个视频"))
        compose.onNode(videoRow(2)).performClick()
        compose.waitFor(hasText("已选2个视频"))
    }

    @Test
    fun collectionsShowTheirCountsSortAndOpenAsVideoLists() {
        // 乙 is created before 甲, so the starting order, oldest first, lists 乙 then 甲.
        openVideoHomeWith("乙" to listOf(0, 1), "甲" to listOf(0))
        compose.click(hasText("影集"))
        waitShown(collectionRow("甲", 1))
        waitShown(collectionRow("乙", 2))
        assertEquals(listOf("乙", "甲"), collectionNamesInOrder())
        // The button's label names the current order; clicking it switches to newest first, which
        // puts 甲 ahead.
        compose.click(hasContentDescription("排序：创建时间旧到新"))
        compose.waitFor(hasText("已按创建时间新到旧排序"))
        assertEquals(listOf("甲", "乙"), collectionNamesInOrder())
        // The collection opens as a list of its own videos.
        compose.click(collectionRow("甲", 1))
        compose.waitFor(videoRow(1))
        assertTrue(compose.onAllNodes(videoRow(2), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        compose.click(hasText("返回"))
        waitShown(collectionRow("乙", 2))
    }

    @Test
    fun collectionsAreCreatedRenamedAndRemovedKeepingTheirVideos() {
        openVideoHomeWith("旅行" to listOf(0, 1))
        compose.click(hasText("影集"))
        compose.click(hasContentDescription("新建影集"))
        // Creating with an empty name brings up a prompt that 确定 dismisses.
        compose.click(hasText("创建"))
        waitShown(hasText("请输入影集名称"))
        compose.click(hasText("确定"))
        // " 旅行 " clashes with the existing 旅行 despite the spaces, so the app offers 旅行001 instead.
        compose.onNode(hasSetTextAction()).performTextInput(" 旅行 ")
        compose.click(hasText("创建"))
        waitShown(hasText("影集已存在"))
        waitShown(hasText("已存在名为“旅行”的影集。\n是否自动创建为“旅行001”？"))
        compose.click(hasText("自动创建"))
        waitShown(collectionRow("旅行001", 0))

        openMenu(collectionRow("旅行001", 0))
        compose.click(hasContentDescription("重命名"))
        // A clashing name keeps the rename dialog open with an error, so the same field is
        // replaced again with 假期.
        compose.onNode(hasSetTextAction()).performTextReplacement("旅行")
        compose.click(hasContentDescription("保存"))
        waitShown(hasText("已存在同名影集。"))
        compose.onNode(hasSetTextAction()).performTextReplacement("假期")
        compose.click(hasContentDescription("保存"))
        waitShown(collectionRow("假期", 0))

        openMenu(collectionRow("旅行", 2))
        compose.click(hasContentDescription("移除影集"))
        // 否 keeps the collection, so the menu has to be opened again before the second attempt.
        compose.click(hasText("否"))
        compose.waitFor(collectionRow("旅行", 2))
        openMenu(collectionRow("旅行", 2))
        compose.click(hasContentDescription("移除影集"))
        compose.click(hasText("是"))
        waitShown(hasText("已移除影集。"))
        assertEquals(listOf("假期"), collectionNamesInOrder())
        // The videos stay on the phone.
        assertEquals(2, viewModel.state.value.allVideos.size)
    }

    @Test
    fun removingACollectionWithItsFilesDeletesTheVideosThroughTheSystem() {
        openVideoHomeWith("旅行" to listOf(0))
        compose.click(hasText("影集"))
        openMenu(collectionRow("旅行", 1))
        compose.click(hasContentDescription("移除影集并删除内部所有文件"))
        waitShown(hasText("将移除影集“旅行”，并从手机中删除其中的1个视频。删除后无法恢复。"))
        // Kept by reference so the wait below can tell when 删除 has made a new system request, even
        // if an earlier one exists.
        val before = shadowOf(compose.activity).lastIntentSenderRequest
        // Restricted to the node inside the dialog, so the match is the confirm button.
        compose.click(hasText("删除") and hasAnyAncestor(isDialog()))
        compose.waitUntil(30_000) { compose.waitForIdle(); shadowOf(compose.activity).lastIntentSenderRequest !== before }
        // StubMediaStore answers the pending system delete request as granted; a result size of 1
        // matches the one video in 旅行.
        assertEquals(1, StubMediaStore.answerDeleteRequest(compose.activity, ok = true).size)
        // After the grant, 1 of the 2 videos remains and the emptied collection is gone as well.
        compose.waitUntil(30_000) { compose.waitForIdle(); viewModel.state.value.let { it.allVideos.size == 1 && it.videoCollections.isEmpty() } }
    }

    @Test
    fun videosAreAddedAndMovedThroughThePickerWithItsConfirmations() {
        // 甲 holds index 0 and 乙 starts empty.
        openVideoHomeWith("甲" to listOf(0), "乙" to emptyList())
        // Both video keys, the set that 乙 holds after adding and 甲 holds after moving.
        val keys = viewModel.state.value.allVideos.map { it.videoKey }.toSet()
        // 添加到: one of the two videos already belongs to 甲, so adding both to 乙 asks first.
        selectBothVideos()
        compose.click(hasContentDescription("添加到"))
        compose.waitFor(hasText("添加到影集"))
        compose.click(hasContentDescription("乙，0个视频。双击选择。"))
        waitShown(hasText("确认添加到多个影集吗？"))
        compose.click(hasText("继续添加"))
        waitShown(hasText("已添加到影集。"))
        // Adding leaves the video in 甲 as well, so 乙 now holds both keys.
        compose.waitUntil(30_000) { compose.waitForIdle(); keysOf("乙") == keys }

        // 移动到 from 乙: one video is in 甲 already and is skipped after saying so; the other moves.
        compose.click(hasText("影集"))
        compose.click(collectionRow("乙", 2))
        selectBothVideos()
        compose.click(hasContentDescription("移动到"))
        compose.waitFor(hasText("移动到影集"))
        // The picker leaves out 乙, the collection being moved from.
        assertTrue(compose.onAllNodes(hasContentDescription("乙，2个视频。双击选择。")).fetchSemanticsNodes().isEmpty())
        compose.click(hasContentDescription("甲，1个视频。双击选择。"))
        waitShown(hasText("共有1个视频已存在，将自动跳过。"))
        compose.click(hasText("继续"))
        waitShown(hasText("已移动到影集。"))
        // The skipped video stays in 乙 while the other leaves it, so 甲 ends with both keys and 乙
        // with one.
        compose.waitUntil(30_000) { compose.waitForIdle(); keysOf("甲") == keys && keysOf("乙").size == 1 }
    }
}
