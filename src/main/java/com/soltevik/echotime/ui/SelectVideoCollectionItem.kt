/*
 * Renders one row of a lazy list of video collections and, on tap, sends the choice through
 * confirmation prompts before completing it. The constructor captures the pending selection, the
 * UI state and collection names by id. It also captures four mutable states holding the message
 * and action for a duplicate-skip prompt and a cross-collection prompt. A tap hands all of these
 * to requestSelectionConfirmationsIfNeeded, with a SelectVideoCollectionCompleteAction for the
 * tapped collection as the final step.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.soltevik.echotime.domain.model.VideoCollectionWithCount
import com.soltevik.echotime.domain.rules.VideoCollectionRules

internal class SelectVideoCollectionItem(
    private val items: List<VideoCollectionWithCount>,
    private val pending: PendingVideoCollectionSelection,
    private val state: EchoTimeUiState,
    private val collectionNames: Map<Long, String>,
    private val viewModel: EchoTimeViewModel,
    private val navController: NavHostController,
    private val duplicateSkipMessage: MutableState<String?>,
    private val duplicateSkipAction: MutableState<(() -> Unit)?>,
    private val crossCollectionConfirmMessage: MutableState<String?>,
    private val crossCollectionConfirmAction: MutableState<(() -> Unit)?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, since this row's label, name and count text all come from
        // this element.
        val it = items[index]
        AlbumRow(
            accessibilityLabel = VideoCollectionRules.selectionDescription(
                it.collection.collectionName,
                it.videoCount
            ),
            albumName = it.collection.collectionName,
            photoCountText = "${it.videoCount}个视频",
            {
                // The tapped collection's id and name go in as the target, and the completion
                // action is bound to this row's element.
                requestSelectionConfirmationsIfNeeded(
                    pending = pending,
                    state = state,
                    duplicateSkipMessage = duplicateSkipMessage,
                    duplicateSkipAction = duplicateSkipAction,
                    collectionNames = collectionNames,
                    crossCollectionConfirmMessage = crossCollectionConfirmMessage,
                    crossCollectionConfirmAction = crossCollectionConfirmAction,
                    targetCollectionId = it.collection.collectionId,
                    targetCollectionName = it.collection.collectionName,
                    confirmSelection = SelectVideoCollectionCompleteAction(viewModel, it, navController)
                )
            },
            null
        )
    }
}
