/*
 * Room table keyed by photoKey that stores a note text for one photo, together with its media
 * metadata and its seen and missing timestamps.
 */
package com.soltevik.echotime.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * When not passed, currentMediaStoreId copies mediaStoreId and fileSize copies size, since Kotlin
 * defaults may read earlier parameters.
 */
@Entity(tableName = "photo_notes")
data class PhotoNoteEntity(
    @PrimaryKey val photoKey: String,
    val volumeName: String,
    val mediaStoreId: Long,
    val currentMediaStoreId: Long = mediaStoreId,
    val contentUri: String,
    val displayName: String,
    val dateTaken: Long?,
    val dateModified: Long?,
    val dateAdded: Long?,
    val size: Long,
    val fileSize: Long = size,
    val contentHash: String? = null,
    val exifDateTimeOriginal: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val mimeType: String,
    val noteText: String,
    val createdAt: Long,
    val updatedAt: Long,
    val lastSeenAt: Long? = null,
    val missingSince: Long? = null,
    val firstSeenAt: Long? = null
)
