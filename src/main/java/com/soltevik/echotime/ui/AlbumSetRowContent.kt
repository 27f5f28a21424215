/*
 * Renders one album row in a lazy list: it reads the album at the given index, builds its
 * accessibility label and photo-count text, and hands AlbumRow its click, long-click and
 * accessibility-action callbacks. A tap opens the album through the navigation controller, and a
 * long press stores the album in albumMenuState. Extra accessibility actions come from
 * AccessibilityActionRules.galleryActions(), each matched by name to a callback built from the
 * view model, the request callbacks or the remove-confirm state.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.AlbumWithCount
import com.soltevik.echotime.domain.rules.AccessibilityActionRules
import kotlinx.coroutines.CoroutineScope

class AlbumSetRowContent(
    private val items: List<AlbumWithCount>,
    private val navController: NavHostController,
    private val albumMenuState: MutableState<AlbumWithCount?>,
    private val viewModel: EchoTimeViewModel,
    private val onShowInfoDialog: (title: String, message: String) -> Unit,
    private val scope: CoroutineScope,
    private val onRequestPackageShare: (AlbumWithCount) -> Unit,
    private val onRequestDelete: (AlbumWithCount) -> Unit,
    private val removeAlbumConfirmState: MutableState<AlbumWithCount?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index comes from the lazy list and must lie within items, or this lookup throws.
        val album = items[index]
        val accessibilityLabel = "${album.album.albumName}，${album.photoCount}张图片。双击进入，长按管理。"
        val albumName = album.album.albumName
        val photoText = "${album.photoCount}张图片"

        // Remembered by navController and album, so recompositions reuse the same callback until
        // either one changes.
        val openAlbum = remember(navController, album) {
            albumSetOpenAlbumAction(navController, album)
        }
        val openMenu = remember(album) {
            albumSetOpenMenuAction(album, albumMenuState)
        }
        // Names not matched below give null and are dropped by mapNotNull, so only the listed
        // actions reach AlbumRow, in the order the rules return them.
        val accessibilityActions = AccessibilityActionRules.galleryActions().mapNotNull { action ->
            when (action) {
                "打开图集" -> accessibilityAction(action, remember(navController, album) {
                    albumSetOpenAlbumAction(navController, album)
                })

                "打包分享" -> accessibilityAction(action, remember(viewModel, onShowInfoDialog, scope, onRequestPackageShare, album) {
                    albumSetShareAction(album, viewModel, onShowInfoDialog, scope, onRequestPackageShare)
                })

                "移除图集并删除内部所有文件" -> accessibilityAction(action, remember(viewModel, album, onRequestDelete) {
                    albumSetDeleteAction(viewModel, album, onRequestDelete)
                })

                "移除图集" -> accessibilityAction(action, remember(album) {
                    albumSetRemoveConfirmAction(album, removeAlbumConfirmState)
                })

                else -> null
            }
        }

        AlbumRow(
            accessibilityLabel = accessibilityLabel,
            albumName = albumName,
            photoCountText = photoText,
            onClick = openAlbum,
            onLongClick = openMenu,
            accessibilityActions = accessibilityActions,
        )
    }
}
