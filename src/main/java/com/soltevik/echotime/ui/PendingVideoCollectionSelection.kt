/*
 * Pairs a collection selection mode with video keys; the source collection id is optional.
 */
package com.soltevik.echotime.ui

data class PendingVideoCollectionSelection(
    val mode: VideoCollectionSelectionMode,
    val videoKeys: List<String>,
    val sourceCollectionId: Long? = null
)
