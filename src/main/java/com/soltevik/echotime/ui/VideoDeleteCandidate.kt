package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoItem

/**
 * Holds the videos to delete plus confirmation text; afterDelete defaults to null.
 */
data class VideoDeleteCandidate(
    val videos: List<VideoItem>,
    val title: String,
    val message: String,
    val confirmText: String,
    val afterDelete: (() -> Unit)? = null,
)
