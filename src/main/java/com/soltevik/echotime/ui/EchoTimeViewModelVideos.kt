package com.soltevik.echotime.ui

import android.app.Application
import com.soltevik.echotime.data.media.MediaPermissionManager
import com.soltevik.echotime.data.media.MediaStoreRepository
import com.soltevik.echotime.data.media.PhotoAccessState
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.RefreshSyncRules
import com.soltevik.echotime.domain.rules.VideoAvailabilityPartition
import com.soltevik.echotime.domain.rules.VideoOperationRules
import kotlinx.coroutines.flow.update

/**
 * Reads the videos of the media store and joins them with the stored notes; notes and collection
 * memberships follow a video whose key changed when VideoNoteRules finds it safe. Without video
 * access nothing is read and the list stays empty. Stored notes whose files are confirmed gone
 * lose their local data (notes and collection memberships).
 */
internal suspend fun EchoTimeViewModel.loadVideos() {
    val context = getApplication<Application>()
    if (MediaPermissionManager.videoAccessState(context) == PhotoAccessState.Denied) {
        _state.update { it.copy(allVideos = emptyList()) }
        return
    }
    val mediaStore = MediaStoreRepository(context)
    val videos = videoNoteRepository.attachNotesAndMigrateIfSafe(mediaStore.loadVideos()) { migrations ->
        videoCollectionRepository.migrateVideoKeys(migrations)
    }
    val visibleKeys = videos.map { it.videoKey }.toSet()
    val stored = videoNoteRepository.all()
    val missingKeys = mediaStore.confirmedMissingVideoKeys(stored.filterNot { it.videoKey in visibleKeys })
    val cleanupKeys = RefreshSyncRules.confirmedCleanupKeys(stored.map { it.videoKey }.toSet(), visibleKeys, missingKeys)
    if (cleanupKeys.isNotEmpty()) cleanupLocalVideoData(cleanupKeys.toList())
    _state.update { it.copy(allVideos = videos) }
}

/**
 * Splits the videos by whether their files can still be opened; the local data of the videos
 * confirmed gone is cleaned up at once.
 */
internal suspend fun EchoTimeViewModel.validateVideosForOperation(videos: List<VideoItem>): VideoAvailabilityPartition {
    val availability = MediaStoreRepository(getApplication<Application>()).videoAvailabilityMap(videos)
    val partition = VideoOperationRules.partitionByAvailability(videos, availability)
    if (partition.confirmedMissingVideoKeys.isNotEmpty()) {
        cleanupLocalVideoData(partition.confirmedMissingVideoKeys)
        refreshVideoState()
    }
    return partition
}

internal suspend fun EchoTimeViewModel.cleanupLocalVideoData(videoKeys: List<String>) {
    videoNoteRepository.deleteNotes(videoKeys)
    videoCollectionRepository.removeDeletedVideos(videoKeys)
}

/** The videos of the list with these keys, in the order of the keys; keys no longer listed are skipped. */
internal fun EchoTimeViewModel.selectedVideos(videoKeys: List<String>): List<VideoItem> {
    val byKey = _state.value.allVideos.associateBy { it.videoKey }
    return videoKeys.mapNotNull { byKey[it] }
}

internal fun invalidVideoMessage(requestedCount: Int, availableCount: Int): String? =
    VideoOperationRules.batchInvalidMessage(requestedCount, availableCount)
