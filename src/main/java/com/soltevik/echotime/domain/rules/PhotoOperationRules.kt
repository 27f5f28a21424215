/*
 * Splits photos by the availability recorded for each photoKey, and builds the notice shown when a
 * batch selection loses some or all of its items. The missing and unreadable keys are kept apart
 * so callers can treat them differently.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.PhotoAvailability
import com.soltevik.echotime.domain.model.PhotoItem

object PhotoOperationRules {
    fun partitionByAvailability(
        photos: List<PhotoItem>,
        availabilityByPhotoKey: Map<String, PhotoAvailability>,
    ): PhotoAvailabilityPartition {
        val available = mutableListOf<PhotoItem>()
        val missingPhotoKeys = mutableListOf<String>()
        val unreadablePhotoKeys = mutableListOf<String>()

        photos.forEach { photo ->
            when (availabilityByPhotoKey[photo.photoKey] ?: PhotoAvailability.Unreadable) {
                PhotoAvailability.Available -> available += photo
                PhotoAvailability.Missing -> missingPhotoKeys += photo.photoKey
                PhotoAvailability.Unreadable -> unreadablePhotoKeys += photo.photoKey
            }
        }

        return PhotoAvailabilityPartition(
            available = available,
            confirmedMissingPhotoKeys = missingPhotoKeys,
            unreadablePhotoKeys = unreadablePhotoKeys,
        )
    }

    fun batchInvalidMessage(selectedCount: Int, availableCount: Int): String? {
        // Nothing is shown when the selection is empty or fully available; for example, 5 selected
        // with 0 available gives the all-gone text, and 5 with 3 gives the partial text.
        if (selectedCount <= 0 || availableCount == selectedCount) return null
        return if (availableCount <= 0) {
            "所选图片均不存在，已自动清理无效条目。"
        } else {
            "部分图片不存在，已自动移除无效条目，并继续处理剩余图片。"
        }
    }
}
