/*
 * Renders one collection row in a lazy list, picked by index from the shared items list. It builds
 * the spoken description and the count text, and remembers the open and menu handlers so they are
 * rebuilt only when the item or navigation controller changes. It also turns the labels from
 * AccessibilityActionRules into accessibility actions wired to the matching handlers.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.VideoCollection
import com.soltevik.echotime.domain.model.VideoCollectionWithCount
import com.soltevik.echotime.domain.rules.AccessibilityActionRules
import kotlinx.coroutines.CoroutineScope

internal class VideoCollectionItemContent(
    private val items: List<VideoCollectionWithCount>,
    private val navController: NavHostController,
    private val collectionMenu: MutableState<VideoCollectionWithCount?>,
    private val viewModel: EchoTimeViewModel,
    private val onShowInfoDialog: (String, String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val onRequestPackageShare: (VideoCollection) -> Unit,
    private val onRequestDelete: (VideoCollectionWithCount) -> Unit,
    private val removeCollectionConfirm: MutableState<VideoCollectionWithCount?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be below items.size, or this throws IndexOutOfBoundsException.
        val item = items[index]
        // Joins the name and count with a full-width comma, then adds a fixed hint: a collection
        // named Trip with 3 videos begins "Trip，3个视频。".
        val contentDescription = "${item.collection.collectionName}，${item.videoCount}个视频。双击进入，长按管理。"
        val openCollection = remember(navController, item) { openCollectionAction(navController, item) }
        val showMenu = remember(item) { collectionMenuAction(item, collectionMenu) }
        // Actions keep the order the rules list gives them. Any label without a matching branch
        // maps to null and is dropped by mapNotNull, so the row simply offers fewer actions.
        AlbumRow(
            accessibilityLabel = contentDescription,
            albumName = item.collection.collectionName,
            photoCountText = "${item.videoCount}个视频",
            onClick = openCollection,
            onLongClick = showMenu,
            accessibilityActions = AccessibilityActionRules.videoCollectionActions().mapNotNull { actionLabel ->
                when (actionLabel) {
                    "打开影集" -> accessibilityAction(actionLabel, remember(navController, item) { openCollectionAction(navController, item) })
                    "移除影集" -> accessibilityAction(actionLabel, remember(item) { removeCollectionAction(item, removeCollectionConfirm) })
                    "打包分享" -> accessibilityAction(actionLabel, remember(viewModel, onShowInfoDialog, coroutineScope, onRequestPackageShare, item) { packageShareAction(item, viewModel, onShowInfoDialog, coroutineScope, onRequestPackageShare) })
                    "移除影集并删除内部所有文件" -> accessibilityAction(actionLabel, remember(viewModel, item, onRequestDelete) { deleteCollectionAndFilesAction(viewModel, item, onRequestDelete) })
                    else -> null
                }
            }
        )
    }
}
