/*
 * Builds one row of the album list for a lazy list. It reads the album at the given index, builds
 * its spoken label and remembered handlers, and passes them to AlbumRow. A tap opens the album and
 * a long press sets albumMenu. Each name returned by galleryActions becomes an accessibility
 * action, in that order, and its handler either writes one of the shared states or calls back.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.navigation.NavHostController

import com.soltevik.echotime.domain.model.AlbumWithCount
import com.soltevik.echotime.domain.rules.AccessibilityActionRules

import kotlinx.coroutines.CoroutineScope

internal class AlbumItemContent(
    private val items: List<AlbumWithCount>,
    private val navController: NavHostController,
    private val albumMenu: MutableState<AlbumWithCount?>,
    private val viewModel: EchoTimeViewModel,
    private val onShowInfoDialog: (String, () -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val onRequestPackageShare: (ShareRequest) -> Unit,
    private val onRequestDelete: (DeleteCandidate) -> Unit,
    private val renameAlbum: MutableState<AlbumWithCount?>,
    private val removeAlbumConfirm: MutableState<AlbumWithCount?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // items[index] throws if the index falls outside the list, so the list must match the
        // count the lazy list was given.
        val item = items[index]
        val accessibilityLabel = "${item.album.albumName}，${item.photoCount}张图片。"
        // Keyed on navController and item, so the handler is rebuilt only when one of them changes
        // and stays the same object across recompositions.
        val onOpen = remember(navController, item) { AlbumSetOpenCustomAlbum(navController, item) }
        val onOpenMenu = remember(item) { AlbumSetShowAlbumMenu(item, albumMenu) }
        // A new list on each recomposition, filled in the order galleryActions returns.
        val accessibilityActions = mutableListOf<CustomAccessibilityAction>()
        // remember is called inside this loop and the when, so its slots line up only if
        // galleryActions returns the same names in the same order on every recomposition.
        AccessibilityActionRules.galleryActions().forEach { name ->
            val action = when (name) {
                "打开图集" -> remember(navController, item) { AlbumSetOpenCustomAlbumAgain(navController, item) }
                "打包分享" -> remember(viewModel, item, onShowInfoDialog, scope, onRequestPackageShare) {
                    AlbumSetRequestPackageShare(item, viewModel, onShowInfoDialog, scope, onRequestPackageShare)
                }
                "重命名" -> remember(item) { AlbumSetRenameAlbum(item, renameAlbum) }
                "移除图集" -> remember(item) { AlbumSetRemoveAlbumConfirm(item, removeAlbumConfirm) }
                "移除图集并删除内部所有文件" -> remember(viewModel, item, onRequestDelete) {
                    AlbumSetRequestDeleteFiles(viewModel, item, onRequestDelete)
                }
                else -> null
            }
            if (action != null) accessibilityActions += accessibilityAction(name, action)
        }
        AlbumRow(
            albumName = item.album.albumName,
            photoCountText = "${item.photoCount}张图片",
            accessibilityLabel = accessibilityLabel,
            accessibilityActions = accessibilityActions,
            onClick = onOpen,
            onLongClick = onOpenMenu,
        )
    }
}
