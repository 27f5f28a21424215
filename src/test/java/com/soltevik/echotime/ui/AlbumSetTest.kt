/*
 * Runs the 图集 page inside the full activity. Albums are made directly through the view model's
 * albumRepository before the page opens. Rows are then checked by their content descriptions:
 * their order under both sort settings, opening an album or the system folder, creating with an
 * empty or taken name, renaming, and removing. albumRow and albumNamesInOrder both depend on the
 * fixed wording of the row description.
 */
package com.soltevik.echotime.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.data.repository.CreateAlbumResult
import com.soltevik.echotime.passGates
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

/** 图集: the albums and system folders of the photo home, with their menus and dialogs. */
@RunWith(RobolectricTestRunner::class)
class AlbumSetTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    /**
     * The whole description must match exactly, so a wrong name or count fails the lookup. Album
     * rows end in 长按管理。 and system folder rows end in 双击进入。.
     */
    private fun albumRow(name: String, count: Int) = hasContentDescription("$name，${count}张图片。双击进入，长按管理。")

    /**
     * Reads the names in the order fetchSemanticsNodes returns the unmerged nodes. It keeps each
     * node whose first content description ends in 长按管理。 and cuts that description at the first
     * full-width comma, so folder rows are left out.
     */
    private fun albumNamesInOrder(): List<String> =
        compose.onAllNodes(SemanticsMatcher("album row") { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()?.endsWith("长按管理。") == true
        }, useUnmergedTree = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.ContentDescription].first().substringBefore("，") }

    /** Through the gates to the 图集 page, with albums already made (name to its first n photos). */
    private fun openAlbumPage(vararg albums: Pair<String, Int>) {
        grantPhotoAccess()
        compose.passGates()
        val viewModel = ViewModelProvider(compose.activity)[EchoTimeViewModel::class.java]
        // The five photos must be loaded before their keys are taken. waitForIdle inside the
        // condition lets the UI settle before each check, for up to 30 seconds.
        compose.waitUntil(30_000) { compose.waitForIdle(); viewModel.state.value.allPhotos.size == 5 }
        val keys = viewModel.state.value.allPhotos.map { it.photoKey }
        // The suspend repository calls run on a separate thread, and join waits for them to finish
        // before refresh. If a name is refused, the cast to Created fails the test.
        thread {
            runBlocking {
                albums.forEach { (name, count) ->
                    val id = (viewModel.albumRepository.createAlbum(name) as CreateAlbumResult.Created).albumId
                    // take(count) picks the first count keys of allPhotos, so 乙 to 2 holds the
                    // first two photos.
                    viewModel.albumRepository.addToAlbum(id, keys.take(count))
                }
            }
        }.join()
        compose.runOnUiThread { viewModel.refresh() }
        compose.click(hasText("图集"))
    }

    private fun openMenu(row: SemanticsMatcher) {
        compose.waitFor(row)
        compose.onNode(row).performTouchInput { longClick() }
        compose.waitForIdle()
    }

    @Test
    fun albumsAndSystemFoldersShowTheirCountsSortAndOpenAsPhotoLists() {
        openAlbumPage("乙" to 2, "甲" to 1)
        compose.waitFor(albumRow("甲", 1))
        // 乙 was created first, so the initial oldest-first order lists it before 甲. The sort
        // button's description names the current order, and its click switches to newest first.
        assertEquals(listOf("乙", "甲"), albumNamesInOrder())
        compose.click(hasContentDescription("排序：创建时间旧到新"))
        compose.waitFor(hasText("已按创建时间新到旧排序"))
        assertEquals(listOf("甲", "乙"), albumNamesInOrder())
        // The album opens as a list of its own photos.
        compose.click(albumRow("乙", 2))
        compose.waitFor(photoRow(2))
        // 乙 holds only two photos, so no third row may exist, even in the unmerged tree.
        assertTrue(compose.onAllNodes(photoRow(3), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        compose.click(hasText("返回"))
        // The stand-in media store keeps its five images in one folder, below the albums.
        val folder = hasContentDescription("系统文件夹，media，5张图片。双击进入。")
        // The last scrollable node holding the 系统文件夹 header is scrolled until the folder row is
        // composed and can be clicked.
        compose.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("系统文件夹"))).onLast().performScrollToNode(folder)
        compose.click(folder)
        compose.waitFor(hasText("media"))
        compose.waitFor(photoRow(1))
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(photoRow(5))
    }

    @Test
    fun aNewAlbumIsCreatedAndATakenNameIsOfferedWithACounter() {
        openAlbumPage()
        compose.waitFor(hasText("暂无图集。点击右上角新建图集。"))
        compose.click(hasContentDescription("新建图集"))
        compose.click(hasText("创建"))
        // An empty name is refused with an error dialog, which 确定 closes before a name is typed.
        compose.waitFor(hasText("请输入图集名称"))
        compose.click(hasText("确定"))
        compose.onNode(hasSetTextAction()).performTextInput("旅行")
        compose.click(hasText("创建"))
        compose.waitFor(albumRow("旅行", 0))
        compose.click(hasContentDescription("新建图集"))
        // The surrounding spaces do not make this a new name. It clashes with 旅行, and 旅行001 is
        // offered.
        compose.onNode(hasSetTextAction()).performTextInput(" 旅行 ")
        compose.click(hasText("创建"))
        compose.waitFor(hasText("图集已存在"))
        compose.waitFor(hasText("已存在名为“旅行”的图集。\n是否自动创建为“旅行001”？"))
        compose.click(hasText("自动创建"))
        compose.waitFor(albumRow("旅行001", 0))
        assertEquals(listOf("旅行", "旅行001"), albumNamesInOrder())
    }

    @Test
    fun renamingRefusesATakenNameAndKeepsThePhotos() {
        openAlbumPage("旧名" to 3, "别的" to 0)
        openMenu(albumRow("旧名", 3))
        compose.click(hasContentDescription("重命名"))
        // performTextReplacement replaces the old text. 别的 already exists, so the save is refused
        // and the field stays open for another name.
        compose.onNode(hasSetTextAction()).performTextReplacement("别的")
        compose.click(hasContentDescription("保存"))
        compose.waitFor(hasText("已存在同名图集。"))
        compose.onNode(hasSetTextAction()).performTextReplacement("新名")
        compose.click(hasContentDescription("保存"))
        compose.waitFor(albumRow("新名", 3))
        assertTrue(compose.onAllNodes(albumRow("旧名", 3)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun removingAnAlbumAsksFirstAndKeepsItsFiles() {
        openAlbumPage("待移除" to 2)
        openMenu(albumRow("待移除", 2))
        compose.click(hasContentDescription("移除图集"))
        compose.click(hasText("否"))
        compose.waitFor(albumRow("待移除", 2))
        openMenu(albumRow("待移除", 2))
        compose.click(hasContentDescription("移除图集"))
        compose.click(hasText("是"))
        compose.waitFor(hasText("已移除图集。"))
        compose.waitFor(hasText("暂无图集。点击右上角新建图集。"))
        // After the album is removed, its images still count in the system folder.
        compose.waitFor(hasContentDescription("系统文件夹，media，5张图片。双击进入。"))
    }
}
