/*
 * Builds the no-argument action that finishes a video collection selection. It passes this
 * collection's id to the view model, along with a handler that pops navigation and posts the
 * resulting message.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.VideoCollectionWithCount

internal class CompleteVideoCollectionSelection(
    private val viewModel: EchoTimeViewModel,
    private val collection: VideoCollectionWithCount,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        viewModel.completeVideoCollectionSelection(
            targetCollectionId = collection.collection.collectionId,
            onMessage = VideoCollectionMessageHandler(navController, viewModel)
        )
    }
}
