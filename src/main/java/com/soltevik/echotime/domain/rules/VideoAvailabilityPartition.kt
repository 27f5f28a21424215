/*
 * Holds the result of splitting videos into available items and the keys of missing or unreadable
 * ones.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.VideoItem

data class VideoAvailabilityPartition(
    val available: List<VideoItem>,
    val confirmedMissingVideoKeys: List<String>,
    val unreadableVideoKeys: List<String>,
)
