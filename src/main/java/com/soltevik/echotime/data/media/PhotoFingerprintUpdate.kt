/*
 * Bundles one photo's fingerprint values under photoKey; hash, original EXIF time and dimensions
 * are nullable.
 */
package com.soltevik.echotime.data.media

data class PhotoFingerprintUpdate(
    val photoKey: String,
    val currentMediaStoreId: Long,
    val fileSize: Long,
    val contentHash: String?,
    val exifDateTimeOriginal: Long?,
    val width: Int?,
    val height: Int?,
    val lastSeenAt: Long
)
