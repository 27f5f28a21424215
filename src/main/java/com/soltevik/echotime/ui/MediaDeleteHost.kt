package com.soltevik.echotime.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem
import kotlinx.coroutines.launch

/**
 * The delete entries of the app's screens; MediaDeleteHost provides them. The candidate is
 * confirmed first, then checked and deleted.
 */
internal val LocalRequestDelete = staticCompositionLocalOf<(DeleteCandidate) -> Unit> { {} }

internal val LocalRequestVideoDelete = staticCompositionLocalOf<(VideoDeleteCandidate) -> Unit> { {} }

/** 删除 of photos from a list or the detail: their files go from the phone. */
internal fun photoDeleteCandidate(photos: List<PhotoItem>, afterDelete: (() -> Unit)? = null) = DeleteCandidate(
    photos = photos,
    title = "删除图片",
    message = "将从手机中删除${photos.size}张图片，其备注也会删除。删除后无法恢复。",
    confirmText = "删除",
    afterDelete = afterDelete,
)

internal fun videoDeleteCandidate(videos: List<VideoItem>, afterDelete: (() -> Unit)? = null) = VideoDeleteCandidate(
    videos = videos,
    title = "删除视频",
    message = "将从手机中删除${videos.size}个视频，其备注也会删除。删除后无法恢复。",
    confirmText = "删除",
    afterDelete = afterDelete,
)

/**
 * Holds the delete flow for everything below it: the confirm dialog, the system confirmation's
 * launcher and the storage permission before Android 10. A delete waiting for the system is kept
 * in DeleteStatePersistence, so a recreated activity (also after process death) finishes it.
 */
@Composable
internal fun MediaDeleteHost(viewModel: EchoTimeViewModel, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val deleteStatePersistence = remember { DeleteStatePersistence(context) }
    val deleteAwaitingSystemResult = rememberSaveable(stateSaver = deleteStatePersistence.photo.saver) {
        mutableStateOf<PendingPhotoSystemDelete?>(null)
    }
    val videoDeleteAwaitingSystemResult = rememberSaveable(stateSaver = deleteStatePersistence.video.saver) {
        mutableStateOf<PendingVideoSystemDelete?>(null)
    }
    val legacyPhotoDelete = rememberSaveable(stateSaver = deleteStatePersistence.legacyPhoto.saver) {
        mutableStateOf<DeleteCandidate?>(null)
    }
    val legacyVideoDelete = rememberSaveable(stateSaver = deleteStatePersistence.legacyVideo.saver) {
        mutableStateOf<VideoDeleteCandidate?>(null)
    }
    val pendingPhotoDeleteRequest = remember { mutableStateOf<IntentSenderRequest?>(null) }
    val pendingVideoDeleteRequest = remember { mutableStateOf<IntentSenderRequest?>(null) }
    val deleteRetryNonce = remember { mutableIntStateOf(0) }
    var confirmPhotoDelete by remember { mutableStateOf<DeleteCandidate?>(null) }
    var confirmVideoDelete by remember { mutableStateOf<VideoDeleteCandidate?>(null) }
    var infoDialog by remember { mutableStateOf<InfoDialogCandidate?>(null) }
    val showInfoDialog: (String, (() -> Unit)?) -> Unit = { message, afterConfirm ->
        infoDialog = InfoDialogCandidate(message, afterConfirm)
    }
    val photoDeleteLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        deleteAwaitingSystemResult.value = deleteAwaitingSystemResult.value?.copy(resultCode = result.resultCode)
    }
    val videoDeleteLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        videoDeleteAwaitingSystemResult.value = videoDeleteAwaitingSystemResult.value?.copy(resultCode = result.resultCode)
    }
    val legacyWritePermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            deleteRetryNonce.intValue++
        } else {
            legacyPhotoDelete.value = null
            legacyVideoDelete.value = null
            deleteStatePersistence.legacyPhoto.clear()
            deleteStatePersistence.legacyVideo.clear()
            viewModel.postMessage("未获得存储权限，无法删除。")
        }
    }
    // The request is taken before it is launched, so a recreated activity does not ask twice.
    LaunchedEffect(pendingPhotoDeleteRequest.value) {
        val request = pendingPhotoDeleteRequest.value ?: return@LaunchedEffect
        pendingPhotoDeleteRequest.value = null
        photoDeleteLauncher.launch(request)
    }
    LaunchedEffect(pendingVideoDeleteRequest.value) {
        val request = pendingVideoDeleteRequest.value ?: return@LaunchedEffect
        pendingVideoDeleteRequest.value = null
        videoDeleteLauncher.launch(request)
    }
    // The finish runs in the host's scope: it clears the state this effect is keyed on.
    LaunchedEffect(deleteAwaitingSystemResult.value?.resultCode) {
        val pending = deleteAwaitingSystemResult.value
        if (pending?.resultCode != null) {
            scope.launch {
                finishPhotoSystemDelete(context, viewModel, deleteStatePersistence, deleteAwaitingSystemResult, pendingPhotoDeleteRequest, pending)
            }
        }
    }
    LaunchedEffect(videoDeleteAwaitingSystemResult.value?.resultCode) {
        val pending = videoDeleteAwaitingSystemResult.value
        if (pending?.resultCode != null) {
            scope.launch {
                finishVideoSystemDelete(context, viewModel, deleteStatePersistence, videoDeleteAwaitingSystemResult, pendingVideoDeleteRequest, pending)
            }
        }
    }
    // Before Android 10: the storage permission is there, the waiting deletes go on.
    LaunchedEffect(deleteRetryNonce.intValue) {
        val photo = legacyPhotoDelete.value
        val video = legacyVideoDelete.value
        if (deleteRetryNonce.intValue == 0 || (photo == null && video == null)) return@LaunchedEffect
        legacyPhotoDelete.value = null
        legacyVideoDelete.value = null
        deleteStatePersistence.legacyPhoto.clear()
        deleteStatePersistence.legacyVideo.clear()
        scope.launch {
            legacyWritePermissionDelete(
                photo = photo,
                context = context,
                video = video,
                deleteStatePersistence = deleteStatePersistence,
                viewModel = viewModel,
                deleteAwaitingSystemResult = deleteAwaitingSystemResult,
                pendingPhotoDeleteRequest = pendingPhotoDeleteRequest,
                videoDeleteAwaitingSystemResult = videoDeleteAwaitingSystemResult,
                pendingVideoDeleteRequest = pendingVideoDeleteRequest,
            )
        }
    }
    val requestDelete: (DeleteCandidate) -> Unit = remember { { candidate -> confirmPhotoDelete = candidate } }
    val requestVideoDelete: (VideoDeleteCandidate) -> Unit = remember { { candidate -> confirmVideoDelete = candidate } }
    CompositionLocalProvider(LocalRequestDelete provides requestDelete, LocalRequestVideoDelete provides requestVideoDelete) {
        content()
    }
    confirmPhotoDelete?.let { candidate ->
        DeleteConfirmDialog(candidate.title, candidate.message, candidate.confirmText, onDismiss = { confirmPhotoDelete = null }) {
            confirmPhotoDelete = null
            scope.launch {
                DeleteCandidateValidationAction(
                    viewModel, candidate, showInfoDialog, scope, deleteStatePersistence, legacyWritePermissionLauncher, context,
                    deleteAwaitingSystemResult, videoDeleteAwaitingSystemResult, deleteRetryNonce, legacyPhotoDelete, pendingPhotoDeleteRequest,
                )()
            }
        }
    }
    confirmVideoDelete?.let { candidate ->
        DeleteConfirmDialog(candidate.title, candidate.message, candidate.confirmText, onDismiss = { confirmVideoDelete = null }) {
            confirmVideoDelete = null
            scope.launch {
                VideoDeleteValidation(
                    viewModel, candidate, showInfoDialog, scope, deleteStatePersistence, legacyWritePermissionLauncher, context,
                    deleteAwaitingSystemResult, videoDeleteAwaitingSystemResult, deleteRetryNonce, legacyVideoDelete, pendingVideoDeleteRequest,
                ).run()
            }
        }
    }
    infoDialog?.let { InfoDialog(it) { infoDialog = null } }
}

@Composable
private fun DeleteConfirmDialog(title: String, message: String, confirmText: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
    )
}

/** A message with 知道了; confirming closes it and runs its follow-up. */
@Composable
internal fun InfoDialog(dialog: InfoDialogCandidate, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                onClose()
                dialog.afterConfirm?.invoke()
            }) { Text("知道了") }
        },
        text = { Text(dialog.message) },
    )
}

/** 移除 from a custom album or collection: asks first; the files stay on the phone. */
@Composable
internal fun RemoveFromGroupDialog(kind: String, items: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("移除") },
        text = { Text("确定从${kind}中移除${items}吗？文件不会从手机中删除。") },
        dismissButton = { TextButton(onClick = onDismiss) { Text("否") } },
        confirmButton = { TextButton(onClick = onConfirm) { Text("是") } },
    )
}
