/*
 * Completes video collection selection using the id nested in the clicked collection's record. The
 * view model receives a new SelectVideoCollectionMessageHandler, so a reported message pops the
 * back stack and is then posted.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.VideoCollectionWithCount

internal class SelectVideoCollectionCompleteAction(
    private val viewModel: EchoTimeViewModel,
    private val collection: VideoCollectionWithCount,
    private val navController: NavHostController,
) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.completeVideoCollectionSelection(
            targetCollectionId = collection.collection.collectionId,
            onMessage = SelectVideoCollectionMessageHandler(navController, viewModel),
        )
    }
}
