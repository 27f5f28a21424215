package com.soltevik.echotime.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.soltevik.echotime.data.media.MediaPermissionManager
import com.soltevik.echotime.data.media.MediaStoreRepository
import com.soltevik.echotime.data.media.PhotoAccessState
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.FeedbackRules
import com.soltevik.echotime.domain.rules.PhotoAvailabilityPartition
import com.soltevik.echotime.domain.rules.PhotoOperationRules
import com.soltevik.echotime.domain.rules.RefreshSyncRules
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Reads the photos of the media store and joins them with the stored notes. Without image access
 * nothing is read and the list stays empty. Stored records whose files are confirmed gone lose
 * their local data (notes and album memberships).
 */
internal suspend fun EchoTimeViewModel.loadPhotos() {
    val context = getApplication<Application>()
    if (MediaPermissionManager.imageAccessState(context) == PhotoAccessState.Denied) {
        _state.update { it.copy(allPhotos = emptyList()) }
        return
    }
    val mediaStore = MediaStoreRepository(context)
    val stored = photoNoteRepository.all()
    val result = mediaStore.loadImages(stored)
    photoNoteRepository.upsertMetadata(result.entities)
    val visibleKeys = result.photos.map { it.photoKey }.toSet()
    val missingKeys = mediaStore.confirmedMissingPhotoKeys(stored.filterNot { it.photoKey in visibleKeys })
    val cleanupKeys = RefreshSyncRules.confirmedCleanupKeys(stored, visibleKeys, missingKeys)
    if (cleanupKeys.isNotEmpty()) cleanupLocalPhotoData(cleanupKeys.toList())
    _state.update { it.copy(allPhotos = result.photos) }
}

fun EchoTimeViewModel.toggleSortOrder() {
    val next = _state.value.sortOrder.next()
    _state.update { it.copy(sortOrder = next) }
    postMessage(FeedbackRules.sortChangedMessage(next))
    viewModelScope.launch { settingsRepository.setSortOrder(next) }
}

/**
 * Splits the photos by whether their files can still be opened; the local data of the photos
 * confirmed gone is cleaned up at once.
 */
internal suspend fun EchoTimeViewModel.validatePhotosForOperation(photos: List<PhotoItem>): PhotoAvailabilityPartition {
    val availability = MediaStoreRepository(getApplication<Application>()).availabilityMap(photos)
    val partition = PhotoOperationRules.partitionByAvailability(photos, availability)
    if (partition.confirmedMissingPhotoKeys.isNotEmpty()) {
        cleanupLocalPhotoData(partition.confirmedMissingPhotoKeys)
        refreshState()
    }
    return partition
}

internal suspend fun EchoTimeViewModel.cleanupLocalPhotoData(photoKeys: List<String>) {
    photoNoteRepository.deleteNotes(photoKeys)
    albumRepository.removeDeletedPhotos(photoKeys)
}

internal fun invalidPhotoMessage(requestedCount: Int, availableCount: Int): String? =
    PhotoOperationRules.batchInvalidMessage(requestedCount, availableCount)
