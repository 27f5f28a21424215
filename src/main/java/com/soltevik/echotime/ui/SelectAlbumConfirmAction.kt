/*
 * Function object that, when invoked, runs the pending album selection through the confirmation
 * check for a chosen target album.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.AlbumWithCount

internal class SelectAlbumConfirmAction(
    private val album: AlbumWithCount,
    private val viewModel: EchoTimeViewModel,
    private val navController: NavHostController,
    private val pending: PendingAlbumSelection,
    private val state: EchoTimeUiState,
    private val duplicateSkipMessage: MutableState<String?>,
    private val duplicateSkipAction: MutableState<(() -> Unit)?>,
    private val albumNames: Map<Long, String>,
    private val crossAlbumConfirmMessage: MutableState<String?>,
    private val crossAlbumConfirmAction: MutableState<(() -> Unit)?>
) : () -> Unit {
    override fun invoke() {
        // Passes the target album's id and name, the current UI state, album names and the state
        // holders for the duplicate-skip and cross-album dialogs; the completion action is only
        // built here and handed over, not run, so whether and when it runs is left to
        // requestSelectionConfirmationsIfNeeded.
        requestSelectionConfirmationsIfNeeded(
            selection = pending,
            state = state,
            duplicateSkipMessage = duplicateSkipMessage,
            duplicateSkipAction = duplicateSkipAction,
            albumNames = albumNames,
            crossAlbumConfirmMessage = crossAlbumConfirmMessage,
            crossAlbumConfirmAction = crossAlbumConfirmAction,
            targetAlbumId = album.album.albumId,
            targetAlbumName = album.album.albumName,
            completeSelection = SelectAlbumCompleteAction(
                viewModel = viewModel,
                album = album,
                navController = navController
            )
        )
    }
}
