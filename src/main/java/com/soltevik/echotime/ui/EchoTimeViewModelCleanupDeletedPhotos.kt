/*
 * Removes local data for the deduplicated photo keys and, when given an album id, removes that
 * album too, then posts a message and refreshes state.
 */
package com.soltevik.echotime.ui

internal suspend fun EchoTimeViewModel.cleanupDeletedPhotos(photoKeys: List<String>, albumIdToRemove: Long?) {
    val keys = photoKeys.distinct()
    cleanupLocalPhotoData(keys)
    if (albumIdToRemove == null) {
        postMessage("已删除。")
    } else {
        albumRepository.removeAlbum(albumIdToRemove)
        postMessage("已移除图集。")
    }
    refreshState()
}
