/*
 * Renders the album row at a given index of a lazy list used to pick a target album. The row gets
 * an accessibility label built by AlbumRules, the album name and a photo-count text. Its click
 * handler is a SelectAlbumConfirmAction that receives the pending selection, the UI state, the
 * name map and the four dialog state holders.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.AlbumWithCount
import com.soltevik.echotime.domain.rules.AlbumRules

internal class SelectAlbumItem(
    private val items: List<AlbumWithCount>,
    private val pending: PendingAlbumSelection,
    private val state: EchoTimeUiState,
    private val albumNames: Map<Long, String>,
    private val viewModel: EchoTimeViewModel,
    private val navController: NavHostController,
    private val duplicateSkipMessage: MutableState<String?>,
    private val duplicateSkipAction: MutableState<(() -> Unit)?>,
    private val crossAlbumConfirmMessage: MutableState<String?>,
    private val crossAlbumConfirmAction: MutableState<(() -> Unit)?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This reads the list directly, so an index outside items throws
        // IndexOutOfBoundsException, and the lazy list's item count must match items.
        val item = items[index]
        // A photo count of 3 yields the text 3张图片.
        AlbumRow(
            accessibilityLabel = AlbumRules.selectionDescription(item.album.albumName, item.photoCount),
            albumName = item.album.albumName,
            photoCountText = "${item.photoCount}张图片",
            onClick = remember(pending, state, albumNames, item, viewModel, navController) {
                SelectAlbumConfirmAction(
                    album = item,
                    viewModel = viewModel,
                    navController = navController,
                    pending = pending,
                    state = state,
                    duplicateSkipMessage = duplicateSkipMessage,
                    duplicateSkipAction = duplicateSkipAction,
                    albumNames = albumNames,
                    crossAlbumConfirmMessage = crossAlbumConfirmMessage,
                    crossAlbumConfirmAction = crossAlbumConfirmAction
                )
            },
            null
        )
    }
}
