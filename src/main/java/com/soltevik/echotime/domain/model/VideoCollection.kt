/*
 * A named video collection with its creation and update times and a sort position.
 */
package com.soltevik.echotime.domain.model

data class VideoCollection(
    val collectionId: Long,
    val collectionName: String,
    val createdAt: Long,
    val updatedAt: Long,
    val sortOrder: Int = 0,
)
