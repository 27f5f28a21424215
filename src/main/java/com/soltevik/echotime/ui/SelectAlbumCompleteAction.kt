/*
 * Completes album selection with the clicked album's nested id as the target. The view model gets
 * a new SelectAlbumMessageHandler, which pops the back stack and posts any message it receives.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.AlbumWithCount

internal class SelectAlbumCompleteAction(
    private val viewModel: EchoTimeViewModel,
    private val album: AlbumWithCount,
    private val navController: NavHostController,
) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.completeAlbumSelection(
            targetAlbumId = album.album.albumId,
            onMessage = SelectAlbumMessageHandler(navController, viewModel),
        )
    }
}
