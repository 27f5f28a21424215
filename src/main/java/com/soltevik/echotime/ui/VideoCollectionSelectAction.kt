/*
 * Click action for a video collection row in the selection flow. It hands the pending selection,
 * the UI state, the collection names and the dialog state holders to
 * requestSelectionConfirmationsIfNeeded, together with this collection's id and name. It also
 * supplies a CompleteVideoCollectionSelection as the onComplete step, which asks the view model to
 * finish the selection, pops the back stack and posts the message.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.VideoCollectionWithCount

internal class VideoCollectionSelectAction(
    private val collection: VideoCollectionWithCount,
    private val viewModel: EchoTimeViewModel,
    private val navController: NavHostController,
    private val pending: PendingVideoCollectionSelection,
    private val state: EchoTimeUiState,
    private val duplicateSkipMessage: MutableState<String?>,
    private val duplicateSkipAction: MutableState<(() -> Unit)?>,
    private val collectionNames: Map<Long, String>,
    private val crossCollectionConfirmMessage: MutableState<String?>,
    private val crossCollectionConfirmAction: MutableState<(() -> Unit)?>
) : () -> Unit {
    override fun invoke() {
        // The collection confirm message and action fill the parameters named
        // crossAlbumConfirmMessage and crossAlbumConfirmAction.
        requestSelectionConfirmationsIfNeeded(
            pending = pending,
            state = state,
            duplicateSkipMessage = duplicateSkipMessage,
            duplicateSkipAction = duplicateSkipAction,
            nameById = collectionNames,
            crossAlbumConfirmMessage = crossCollectionConfirmMessage,
            crossAlbumConfirmAction = crossCollectionConfirmAction,
            collectionId = collection.collection.collectionId,
            collectionName = collection.collection.collectionName,
            onComplete = CompleteVideoCollectionSelection(viewModel, collection, navController)
        )
    }
}
