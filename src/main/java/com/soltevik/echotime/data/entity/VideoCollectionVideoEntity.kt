/*
 * Room join table pairing a collection id with a video key, each pair stored at most once.
 */
package com.soltevik.echotime.data.entity

import androidx.room.Entity
import androidx.room.Index

@Entity(
    indices = [Index(value = ["videoKey"])],
    primaryKeys = ["collectionId", "videoKey"],
)
data class VideoCollectionVideoEntity(
    val collectionId: Long,
    val videoKey: String,
    val createdAt: Long,
)
