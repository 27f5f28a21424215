package com.soltevik.echotime.ui

import androidx.lifecycle.viewModelScope
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem
import kotlinx.coroutines.launch

/**
 * After videos were deleted: their notes and collection memberships go, and the collection whose
 * files were deleted with it.
 */
internal suspend fun EchoTimeViewModel.cleanupDeletedVideos(videoKeys: List<String>, collectionIdToRemove: Long?) {
    // Duplicate keys are dropped so each video's local data is cleaned only once.
    cleanupLocalVideoData(videoKeys.distinct())
    if (collectionIdToRemove == null) {
        postMessage("已删除。")
    } else {
        videoCollectionRepository.removeCollection(collectionIdToRemove)
        postMessage("已移除影集。")
    }
    refreshVideoState()
}

/** 移除: the photos leave the custom album; their files and notes stay. */
internal fun EchoTimeViewModel.removePhotosFromAlbum(albumId: Long, photos: List<PhotoItem>) {
    viewModelScope.launch {
        albumRepository.removeFromAlbum(albumId, photos.map { it.photoKey })
        refreshState()
        postMessage("已从图集移除${photos.size}张图片。")
    }
}

/** 移除: the videos leave the collection; their files and notes stay. */
internal fun EchoTimeViewModel.removeVideosFromCollection(collectionId: Long, videos: List<VideoItem>) {
    viewModelScope.launch {
        videoCollectionRepository.removeFromCollection(collectionId, videos.map { it.videoKey })
        refreshVideoState()
        postMessage("已从影集移除${videos.size}个视频。")
    }
}
