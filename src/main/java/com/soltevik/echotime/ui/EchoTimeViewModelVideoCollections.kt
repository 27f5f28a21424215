package com.soltevik.echotime.ui

import androidx.lifecycle.viewModelScope
import com.soltevik.echotime.data.repository.CreateVideoCollectionResult
import com.soltevik.echotime.data.repository.RenameGroupResult
import com.soltevik.echotime.domain.model.VideoCollectionWithCount
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Steps the 影集 sort order on to the next of its four orders, says which one is now in force and
 * stores it.
 */
fun EchoTimeViewModel.toggleVideoCollectionSortOrder() {
    val next = _state.value.videoCollectionSortOrder.next()
    _state.update { it.copy(videoCollectionSortOrder = next) }
    postMessage("已按${next.displayText()}排序")
    viewModelScope.launch { settingsRepository.setVideoCollectionSortOrder(next) }
}

/**
 * 新建影集. A created collection is in the lists when this returns; an empty or taken name changes
 * nothing and is left to the caller to answer.
 */
internal suspend fun EchoTimeViewModel.createVideoCollection(name: String): CreateVideoCollectionResult {
    val result = videoCollectionRepository.createCollection(name)
    if (result is CreateVideoCollectionResult.Created) {
        refreshVideoState()
        postMessage("已新建影集。")
    }
    return result
}

/** Renames a collection; the lists show the new name when this returns Renamed. */
internal suspend fun EchoTimeViewModel.renameVideoCollection(collectionId: Long, name: String): RenameGroupResult {
    val result = videoCollectionRepository.renameCollection(collectionId, name)
    if (result == RenameGroupResult.Renamed) refreshVideoState()
    return result
}

/** Removes a collection and its memberships; its files stay on the phone. */
internal fun EchoTimeViewModel.removeVideoCollection(collection: VideoCollectionWithCount) {
    viewModelScope.launch {
        videoCollectionRepository.removeCollection(collection.collection.collectionId)
        refreshVideoState()
        postMessage("已移除影集。")
    }
}

/** Holds the videos the collection picker is choosing a collection for. */
internal fun EchoTimeViewModel.startVideoCollectionSelection(selection: PendingVideoCollectionSelection) {
    _state.update { it.copy(pendingVideoCollectionSelection = selection) }
}

/**
 * The picker's form: completes the pending selection (nothing when none is pending) with the
 * chosen collection and hands the result message to onMessage.
 */
fun EchoTimeViewModel.completeVideoCollectionSelection(targetCollectionId: Long, onMessage: (String) -> Unit) {
    val pending = _state.value.pendingVideoCollectionSelection ?: return
    viewModelScope.launch { completeVideoCollectionSelection(pending, targetCollectionId, onMessage) }
}
