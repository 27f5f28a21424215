/*
 * Holds one MediaStore video's identity, file metadata and note text as an immutable value, so
 * changes go through copy. Width, height and note text have defaults when omitted.
 */
package com.soltevik.echotime.domain.model

data class VideoItem(
    val videoKey: String,          // MediaStore 视频唯一键
    val volumeName: String,
    val mediaStoreId: Long,        // MediaStore 视频 ID
    val contentUri: String,        // Content URI
    val displayName: String,
    val dateTaken: Long?,
    val dateAdded: Long?,
    val dateModified: Long?,
    val size: Long,
    val mimeType: String,
    val durationMillis: Long?,
    val bucketId: String,
    val bucketName: String,
    val width: Int? = null,
    val height: Int? = null,
    val noteText: String = ""
)
