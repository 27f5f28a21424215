/*
 * Pairs an album with the number of photos counted for it.
 */
package com.soltevik.echotime.domain.model

data class AlbumWithCount(
    val album: Album,
    val photoCount: Int
)
