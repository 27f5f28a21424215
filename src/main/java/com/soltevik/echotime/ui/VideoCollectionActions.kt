package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.VideoCollection
import com.soltevik.echotime.domain.model.VideoCollectionWithCount
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.VideoCollectionRules
import kotlinx.coroutines.CoroutineScope

// The actions of the 影集 page's rows and menu, and of the collection picker.

internal fun openCollectionAction(navController: NavHostController, collection: VideoCollectionWithCount): () -> Unit =
    OpenCustomVideoCollectionAction(navController, collection)

internal fun collectionMenuAction(collection: VideoCollectionWithCount, collectionMenu: MutableState<VideoCollectionWithCount?>): () -> Unit =
    CollectionMenuOpenAction(collection, collectionMenu)

internal fun removeCollectionAction(collection: VideoCollectionWithCount, removeCollectionConfirm: MutableState<VideoCollectionWithCount?>): () -> Unit =
    CollectionRemoveConfirmAction(collection, removeCollectionConfirm)

/** The row hands its collection to onRequestPackageShare, which starts the collection's package share. */
internal fun packageShareAction(
    collection: VideoCollectionWithCount,
    viewModel: EchoTimeViewModel,
    onShowInfoDialog: (String, String) -> Unit,
    scope: CoroutineScope,
    onRequestPackageShare: (VideoCollection) -> Unit,
): () -> Unit = { onRequestPackageShare(collection.collection) }

/** The row hands its collection to onRequestDelete, which asks to delete the collection's files. */
internal fun deleteCollectionAndFilesAction(
    viewModel: EchoTimeViewModel,
    collection: VideoCollectionWithCount,
    onRequestDelete: (VideoCollectionWithCount) -> Unit,
): () -> Unit = { onRequestDelete(collection) }

/** The videos of one collection, among the videos the app can see. */
internal fun EchoTimeUiState.videosOfCollection(collectionId: Long): List<VideoItem> {
    val keys = videoCollectionKeys[collectionId].orEmpty()
    return allVideos.filter { it.videoKey in keys }
}

/**
 * Before videos go into a collection: videos already in it are skipped, after saying so when only
 * some are; videos that belong to other collections are added only after the user agrees. Then
 * confirmSelection runs.
 */
internal fun requestSelectionConfirmationsIfNeeded(
    pending: PendingVideoCollectionSelection,
    state: EchoTimeUiState,
    duplicateSkipMessage: MutableState<String?>,
    duplicateSkipAction: MutableState<(() -> Unit)?>,
    collectionNames: Map<Long, String>,
    crossCollectionConfirmMessage: MutableState<String?>,
    crossCollectionConfirmAction: MutableState<(() -> Unit)?>,
    targetCollectionId: Long,
    targetCollectionName: String,
    confirmSelection: () -> Unit,
) {
    val targetKeys = state.videoCollectionKeys[targetCollectionId].orEmpty()
    val requested = pending.videoKeys.distinct()
    val duplicateCount = VideoCollectionRules.targetDuplicateCount(requested, targetKeys)
    // Videos moved out of the source collection leave it, so only the other collections count.
    val memberships = VideoCollectionRules.crossCollectionMemberships(
        requestedVideoKeys = requested.filterNot { it in targetKeys },
        targetCollectionId = targetCollectionId,
        collectionVideoKeys = state.videoCollectionKeys.filterKeys { it != pending.sourceCollectionId },
        collectionNames = collectionNames,
    )
    val confirmCrossCollection: () -> Unit = {
        if (memberships.isEmpty()) {
            confirmSelection()
        } else {
            crossCollectionConfirmAction.value = confirmSelection
            crossCollectionConfirmMessage.value = VideoCollectionRules.crossCollectionConfirmMessage(memberships, targetCollectionName)
        }
    }
    // When every video is already there, completing says so itself.
    if (duplicateCount in 1 until requested.size) {
        duplicateSkipAction.value = confirmCrossCollection
        duplicateSkipMessage.value = VideoCollectionRules.targetDuplicateSkipMessage(duplicateCount)
    } else {
        confirmCrossCollection()
    }
}

/** Starts the collection picker for videos: 添加到 (Add) or, from a collection, 移动到 (Move). */
internal fun openVideoCollectionPicker(
    viewModel: EchoTimeViewModel,
    navController: NavHostController,
    mode: VideoCollectionSelectionMode,
    videoKeys: List<String>,
    sourceCollectionId: Long? = null,
) {
    viewModel.startVideoCollectionSelection(PendingVideoCollectionSelection(mode, videoKeys, sourceCollectionId))
    navController.navigate(SELECT_VIDEO_COLLECTION_ROUTE)
}

internal const val SELECT_VIDEO_COLLECTION_ROUTE = "selectVideoCollection"
