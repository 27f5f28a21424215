/*
 * Splits videos into available, missing and unreadable groups using an availability lookup. It
 * also builds the batch warning text from counts and removes deleted keys from a list. Each group
 * keeps the input order.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.PhotoAvailability
import com.soltevik.echotime.domain.model.VideoItem

object VideoOperationRules {
    fun partitionByAvailability(
        videos: List<VideoItem>,
        availabilityByVideoKey: Map<String, PhotoAvailability>,
    ): VideoAvailabilityPartition {
        val availableVideos = mutableListOf<VideoItem>()
        val missingVideoKeys = mutableListOf<String>()
        val unreadableVideoKeys = mutableListOf<String>()

        videos.forEach { video ->
            when (availabilityByVideoKey[video.videoKey] ?: PhotoAvailability.Unreadable) {
                PhotoAvailability.Available -> availableVideos += video
                PhotoAvailability.Missing -> missingVideoKeys += video.videoKey
                PhotoAvailability.Unreadable -> unreadableVideoKeys += video.videoKey
            }
        }

        return VideoAvailabilityPartition(
            available = availableVideos,
            confirmedMissingVideoKeys = missingVideoKeys,
            unreadableVideoKeys = unreadableVideoKeys,
        )
    }

    /**
     * There is no message when nothing is selected or when every selected video is available.
     * Example: 5 selected and 3 available gives the partial-removal text; 5 selected and 0
     * available gives the all-gone text.
     */
    fun batchInvalidMessage(selectedCount: Int, availableCount: Int): String? = when {
        selectedCount <= 0 -> null
        availableCount == selectedCount -> null
        availableCount <= 0 -> "所选视频均不存在，已自动清理无效条目。"
        else -> "部分视频不存在，已自动移除无效条目，并继续处理剩余视频。"
    }

    fun withoutDeleted(videos: List<VideoItem>, deletedVideoKeys: List<String>): List<VideoItem> {
        val deletedKeySet = deletedVideoKeys.toHashSet()
        // With no deleted keys, the same list instance is returned without filtering.
        if (deletedKeySet.isEmpty()) return videos
        return videos.filterNot { it.videoKey in deletedKeySet }
    }
}
