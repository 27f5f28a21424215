package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.AlbumWithCount
import com.soltevik.echotime.domain.model.SystemFolder
import com.soltevik.echotime.domain.rules.AlbumRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The actions of the 图集 page's rows and menu, and of the album picker.

internal fun albumSetOpenAlbumAction(navController: NavHostController, album: AlbumWithCount): () -> Unit =
    AlbumSetOpenCustomAlbum(navController, album)

internal fun albumSetOpenMenuAction(album: AlbumWithCount, albumMenu: MutableState<AlbumWithCount?>): () -> Unit =
    AlbumSetShowAlbumMenu(album, albumMenu)

/** The row hands its album to onRequestPackageShare, which starts the album's package share. */
internal fun albumSetShareAction(
    album: AlbumWithCount,
    viewModel: EchoTimeViewModel,
    onShowInfoDialog: (String, String) -> Unit,
    scope: CoroutineScope,
    onRequestPackageShare: (AlbumWithCount) -> Unit,
): () -> Unit = { onRequestPackageShare(album) }

/** The row hands its album to onRequestDelete, which asks to delete the album's files. */
internal fun albumSetDeleteAction(
    viewModel: EchoTimeViewModel,
    album: AlbumWithCount,
    onRequestDelete: (AlbumWithCount) -> Unit,
): () -> Unit = { onRequestDelete(album) }

internal fun albumSetRemoveConfirmAction(album: AlbumWithCount, removeAlbumConfirm: MutableState<AlbumWithCount?>): () -> Unit =
    AlbumSetRemoveAlbumConfirm(album, removeAlbumConfirm)

internal fun systemFolderOpenAction(navController: NavHostController, folder: SystemFolder): () -> Unit =
    AlbumSetOpenSystemFolder(navController, folder)

internal fun setAlbumMenu(albumMenu: MutableState<AlbumWithCount?>, album: AlbumWithCount) {
    albumMenu.value = album
}

internal fun setRenameAlbum(renameAlbum: MutableState<AlbumWithCount?>, album: AlbumWithCount) {
    renameAlbum.value = album
}

internal fun setRemoveAlbumConfirm(removeAlbumConfirm: MutableState<AlbumWithCount?>, album: AlbumWithCount) {
    removeAlbumConfirm.value = album
}

/**
 * Asks to delete every photo file of the album and then the album itself; the photo delete flow
 * checks the files, confirms and deletes.
 */
internal fun requestDeleteAlbumFiles(
    viewModel: EchoTimeViewModel,
    album: AlbumWithCount,
    onRequestDelete: (DeleteCandidate) -> Unit,
) {
    val photos = viewModel.state.value.photosOfAlbum(album.album.albumId)
    onRequestDelete(
        DeleteCandidate(
            photos = photos,
            albumIdToRemove = album.album.albumId,
            title = "移除图集并删除内部所有文件",
            message = "将移除图集“${album.album.albumName}”，并从手机中删除其中的${photos.size}张图片。删除后无法恢复。",
            confirmText = "删除",
        )
    )
}

/**
 * Packages the album's photos that still exist; missing ones are cleaned up and reported first.
 */
internal fun requestAlbumPackageShare(
    viewModel: EchoTimeViewModel,
    onShowInfoDialog: (String, () -> Unit) -> Unit,
    scope: CoroutineScope,
    onRequestPackageShare: (ShareRequest) -> Unit,
    album: AlbumWithCount,
) {
    val photos = viewModel.state.value.photosOfAlbum(album.album.albumId)
    if (photos.isEmpty()) {
        onShowInfoDialog("图集中没有图片，无法打包分享。") {}
        return
    }
    scope.launch {
        val partition = viewModel.validatePhotosForOperation(photos)
        val request = ShareRequest(photos = partition.available)
        val message = invalidPhotoMessage(photos.size, partition.available.size)
        when {
            message == null -> onRequestPackageShare(request)
            partition.available.isEmpty() -> onShowInfoDialog(message) {}
            else -> onShowInfoDialog(message) { onRequestPackageShare(request) }
        }
    }
}

/**
 * Before photos go into an album: photos already in it are skipped, after saying so when only some
 * are; photos that belong to other albums are added only after the user agrees. Then
 * completeSelection runs.
 */
internal fun requestSelectionConfirmationsIfNeeded(
    selection: PendingAlbumSelection,
    state: EchoTimeUiState,
    duplicateSkipMessage: MutableState<String?>,
    duplicateSkipAction: MutableState<(() -> Unit)?>,
    albumNames: Map<Long, String>,
    crossAlbumConfirmMessage: MutableState<String?>,
    crossAlbumConfirmAction: MutableState<(() -> Unit)?>,
    targetAlbumId: Long,
    targetAlbumName: String,
    completeSelection: () -> Unit,
) {
    val targetKeys = state.albumPhotoKeys[targetAlbumId].orEmpty()
    val requested = selection.photoKeys.distinct()
    val duplicateCount = AlbumRules.targetDuplicateCount(requested, targetKeys)
    // Photos moved out of the source album leave it, so only the other albums count.
    val memberships = AlbumRules.crossAlbumMemberships(
        requestedPhotoKeys = requested.filterNot { it in targetKeys },
        targetAlbumId = targetAlbumId,
        albumPhotoKeys = state.albumPhotoKeys.filterKeys { it != selection.sourceAlbumId },
        albumNames = albumNames,
    )
    val confirmCrossAlbum: () -> Unit = {
        if (memberships.isEmpty()) {
            completeSelection()
        } else {
            crossAlbumConfirmAction.value = completeSelection
            crossAlbumConfirmMessage.value = AlbumRules.crossAlbumConfirmMessage(memberships, targetAlbumName)
        }
    }
    // When every photo is already there, completing says so itself.
    if (duplicateCount in 1 until requested.size) {
        duplicateSkipAction.value = confirmCrossAlbum
        duplicateSkipMessage.value = AlbumRules.targetDuplicateSkipMessage(duplicateCount)
    } else {
        confirmCrossAlbum()
    }
}

/** Starts the album picker for photos: 添加到 (Add) or, from a custom album, 移动到 (Move). */
internal fun openAlbumPicker(
    viewModel: EchoTimeViewModel,
    navController: NavHostController,
    mode: AlbumSelectionMode,
    photoKeys: List<String>,
    sourceAlbumId: Long? = null,
) {
    viewModel.startAlbumSelection(PendingAlbumSelection(mode, photoKeys, sourceAlbumId))
    navController.navigate(SELECT_ALBUM_ROUTE)
}

internal const val SELECT_ALBUM_ROUTE = "selectAlbum"
