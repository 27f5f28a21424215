/*
 * Renders one album row by index for album selection. It builds the row's texts from the album's
 * name and photo count and attaches a remembered click action. The click action carries the
 * pending selection, the UI state, the album names, and the state holders for the duplicate-skip
 * and cross-album prompts, so the row can hand them to the confirmation step.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.AlbumWithCount
import com.soltevik.echotime.domain.rules.AlbumRules

internal class SelectAlbumItemContent(
    private val items: List<AlbumWithCount>,
    private val pending: PendingAlbumSelection,
    private val state: EchoTimeUiState,
    private val albumNames: Map<Long, String>,
    private val viewModel: EchoTimeViewModel,
    private val navController: NavHostController,
    private val duplicateSkipMessage: MutableState<String>,
    private val duplicateSkipAction: MutableState<Function0<Unit>>,
    private val crossAlbumConfirmMessage: MutableState<String>,
    private val crossAlbumConfirmAction: MutableState<Function0<Unit>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val album = items[index]
            // AlbumRow receives the description AlbumRules builds from name and count, the visible
            // name, the count text, the click action, and null as its last argument. For the count
            // text, a count of 12 becomes "12" followed by a fixed suffix.
            AlbumRow(
                AlbumRules.selectionDescription(
                    album.album.albumName,
                    album.photoCount
                ),
                album.album.albumName,
                album.photoCount.toString() + "\u5f20\u56fe\u7247",
                remember(pending, state, viewModel, album, albumNames, navController) {
                    // This is rebuilt only when pending, state, viewModel, album, albumNames or
                    // navController change. The four MutableState holders are captured by
                    // reference and are not keys.
                    SelectAlbumRowAction(
                        album = album,
                        viewModel = viewModel,
                        navController = navController,
                        pending = pending,
                        state = state,
                        duplicateSkipMessage = duplicateSkipMessage,
                        duplicateSkipAction = duplicateSkipAction,
                        albumNames = albumNames,
                        crossAlbumConfirmMessage = crossAlbumConfirmMessage,
                        crossAlbumConfirmAction = crossAlbumConfirmAction,
                    )
                },
                null
            )
    }
}
