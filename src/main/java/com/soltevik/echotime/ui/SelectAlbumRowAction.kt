/*
 * Click handler for one album row. It forwards the pending selection, the current UI state, the
 * album names, and the message and action holders for the duplicate-skip and cross-album prompts
 * to requestSelectionConfirmationsIfNeeded.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.AlbumWithCount

internal class SelectAlbumRowAction(
    private val album: AlbumWithCount,
    private val viewModel: EchoTimeViewModel,
    private val navController: NavHostController,
    private val pending: PendingAlbumSelection,
    private val state: EchoTimeUiState,
    private val duplicateSkipMessage: MutableState<String>,
    private val duplicateSkipAction: MutableState<Function0<Unit>>,
    private val albumNames: Map<Long, String>,
    private val crossAlbumConfirmMessage: MutableState<String>,
    private val crossAlbumConfirmAction: MutableState<Function0<Unit>>,
) : Function0<Unit> {
    override operator fun invoke() {
        // The album's id and name identify the target. A new SelectAlbumCompleteAction built for
        // this row is handed over as the action, so completion always targets this row's album.
        requestSelectionConfirmationsIfNeeded(
            pending = pending,
            state = state,
            duplicateSkipMessage = duplicateSkipMessage,
            duplicateSkipAction = duplicateSkipAction,
            albumNames = albumNames,
            crossAlbumConfirmMessage = crossAlbumConfirmMessage,
            crossAlbumConfirmAction = crossAlbumConfirmAction,
            albumId = album.album.albumId,
            albumName = album.album.albumName,
            action = SelectAlbumCompleteAction(viewModel, album, navController),
        )
    }
}
