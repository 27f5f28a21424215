/*
 * Holds the result of splitting photos into available items plus key lists for photos confirmed
 * missing and photos that could not be read.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.PhotoItem

data class PhotoAvailabilityPartition(
    val available: List<PhotoItem>,
    val confirmedMissingPhotoKeys: List<String>,
    val unreadablePhotoKeys: List<String>
)
