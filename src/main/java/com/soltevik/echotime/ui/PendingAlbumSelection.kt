/*
 * Pairs an album selection mode with photo keys; the source album id is optional.
 */
package com.soltevik.echotime.ui

data class PendingAlbumSelection(
    val mode: AlbumSelectionMode,
    val photoKeys: List<String>,
    val sourceAlbumId: Long? = null
)
