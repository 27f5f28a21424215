package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoItem

/**
 * Holds the videos to delete plus confirmation text; collectionIdToRemove and afterDelete default
 * to null.
 */
data class VideoDeleteCandidate(
    val videos: List<VideoItem>,
    val collectionIdToRemove: Long? = null,
    val title: String,
    val message: String,
    val confirmText: String,
    val afterDelete: (() -> Unit)? = null,
)
