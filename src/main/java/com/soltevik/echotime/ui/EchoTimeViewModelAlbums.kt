package com.soltevik.echotime.ui

import androidx.lifecycle.viewModelScope
import com.soltevik.echotime.data.repository.CreateAlbumResult
import com.soltevik.echotime.data.repository.RenameGroupResult
import com.soltevik.echotime.domain.model.AlbumWithCount
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.SystemFolder
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Steps the 图集 sort order on to the next of its four orders, says which one is now in force and
 * stores it.
 */
fun EchoTimeViewModel.toggleGallerySortOrder() {
    val next = _state.value.gallerySortOrder.next()
    _state.update { it.copy(gallerySortOrder = next) }
    postMessage("已按${next.displayText()}排序")
    viewModelScope.launch { settingsRepository.setGallerySortOrder(next) }
}

/**
 * 新建图集. A created album is in the lists when this returns; an empty or taken name changes
 * nothing and is left to the caller to answer.
 */
internal suspend fun EchoTimeViewModel.createAlbum(name: String): CreateAlbumResult {
    val result = albumRepository.createAlbum(name)
    if (result is CreateAlbumResult.Created) {
        refreshState()
        postMessage("已新建图集。")
    }
    return result
}

/** Renames an album; the lists show the new name when this returns Renamed. */
internal suspend fun EchoTimeViewModel.renameAlbum(albumId: Long, name: String): RenameGroupResult {
    val result = albumRepository.renameAlbum(albumId, name)
    if (result == RenameGroupResult.Renamed) refreshState()
    return result
}

/** Removes an album and its memberships; its files stay on the phone. */
internal fun EchoTimeViewModel.removeAlbum(album: AlbumWithCount) {
    viewModelScope.launch {
        albumRepository.removeAlbum(album.album.albumId)
        refreshState()
        postMessage("已移除图集。")
    }
}

/** The photos of one custom album, among the photos the app can see. */
internal fun EchoTimeUiState.photosOfAlbum(albumId: Long): List<PhotoItem> {
    val keys = albumPhotoKeys[albumId].orEmpty()
    return allPhotos.filter { it.photoKey in keys }
}

/** The system folders (media store buckets) of the photos, by name, then by bucket id. */
internal fun systemFoldersOf(photos: List<PhotoItem>): List<SystemFolder> =
    photos.groupBy { it.bucketId }
        .map { (bucketId, items) -> SystemFolder(bucketId, items.first().bucketName, items.size) }
        .sortedWith(SystemFoldersThenByComparator(SystemFoldersBucketNameComparator()))

/** Holds the photos the album picker is choosing an album for. */
internal fun EchoTimeViewModel.startAlbumSelection(selection: PendingAlbumSelection) {
    _state.update { it.copy(pendingAlbumSelection = selection) }
}
