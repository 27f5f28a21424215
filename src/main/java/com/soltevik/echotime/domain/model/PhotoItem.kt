/*
 * Describes one photo: its volume and media-store id, URI, name, timestamps, size, type, folder,
 * and optional note, hash, EXIF date and dimensions.
 */
package com.soltevik.echotime.domain.model

/**
 * The three date fields are nullable, so a photo may have none set.
 */
data class PhotoItem(
    val photoKey: String,
    val volumeName: String,
    val mediaStoreId: Long,
    val contentUri: String,
    val displayName: String,
    val dateTaken: Long?,
    val dateModified: Long?,
    val dateAdded: Long?,
    val firstSeenAt: Long? = null,
    val size: Long,
    val mimeType: String,
    val bucketId: String,
    val bucketName: String,
    val noteText: String = "",
    val contentHash: String? = null,
    val exifDateTimeOriginal: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
)
