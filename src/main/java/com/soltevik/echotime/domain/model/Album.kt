/*
 * Plain album record with creation and update times; sortOrder defaults to zero.
 */
package com.soltevik.echotime.domain.model

data class Album(
    val albumId: Long,
    val albumName: String,
    val createdAt: Long,
    val updatedAt: Long,
    val sortOrder: Int = 0
)
