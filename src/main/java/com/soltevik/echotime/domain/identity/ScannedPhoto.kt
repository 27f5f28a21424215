/*
 * Holds one scanned photo's record: its media-store id, volume and content URI, file size and MIME
 * type, optional dates, hash and dimensions, and its bucket.
 */
package com.soltevik.echotime.domain.identity

data class ScannedPhoto(
    val currentPhotoKey: String,
    val volumeName: String,
    val mediaStoreId: Long,
    val contentUri: String,
    val displayName: String,
    val dateTaken: Long?,
    val dateModified: Long?,
    val dateAdded: Long?,
    val fileSize: Long,
    val contentHash: String?,
    val exifDateTimeOriginal: Long?,
    val width: Int?,
    val height: Int?,
    val mimeType: String,
    val bucketId: String,
    val bucketName: String
)
