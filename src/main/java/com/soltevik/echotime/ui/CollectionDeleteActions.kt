package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoCollectionWithCount

/**
 * Asks to delete every video file of the collection and then the collection itself; the video
 * delete flow checks the files, confirms and deletes.
 */
internal fun requestDeleteCollectionFiles(
    viewModel: EchoTimeViewModel,
    collection: VideoCollectionWithCount,
    onRequestDelete: (VideoDeleteCandidate) -> Unit,
) {
    val state = viewModel.state.value
    val keys = state.videoCollectionKeys[collection.collection.collectionId].orEmpty()
    val videos = state.allVideos.filter { it.videoKey in keys }
    onRequestDelete(
        VideoDeleteCandidate(
            videos = videos,
            collectionIdToRemove = collection.collection.collectionId,
            title = "移除影集并删除内部所有文件",
            message = "将移除影集“${collection.collection.collectionName}”，并从手机中删除其中的${videos.size}个视频。删除后无法恢复。",
            confirmText = "删除",
        )
    )
}
