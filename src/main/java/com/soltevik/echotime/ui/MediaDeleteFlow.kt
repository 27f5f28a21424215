/*
 * Drives a delete through shared Compose state. The start functions refuse while either kind of
 * system confirmation is outstanding, park the candidate for the permission path below Android 10,
 * and otherwise call MediaDeleteManager.startDelete on the first batch. The handle functions turn
 * a confirmation request into a pending record kept in a MutableState and in
 * DeleteStatePersistence, and put its IntentSenderRequest into the pending-request state. The
 * finish functions run once the record carries a resultCode; through continueSystemDelete they
 * either issue the next request with a new record or end, clearing both stores and cleaning the
 * local data of the files known gone.
 */
package com.soltevik.echotime.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.soltevik.echotime.data.media.Android10DeleteSession
import com.soltevik.echotime.data.media.Android11DeleteSession
import com.soltevik.echotime.data.media.DeleteStartResult
import com.soltevik.echotime.data.media.MediaDeleteManager
import com.soltevik.echotime.domain.rules.MediaDeleteQueue
import com.soltevik.echotime.domain.rules.MediaDeleteRules

// The delete of photo and video files: the system confirmation (Android 10 and later) or the
// storage permission (earlier), then the app's own data of the files that are gone.

internal const val DELETE_BUSY_MESSAGE = "正在等待系统确认删除，请稍后再试。"
/**
 * Posted for a declined confirmation even when earlier batches were already deleted; their local
 * data is still cleaned first.
 */
internal const val DELETE_CANCELLED_MESSAGE = "已取消删除。"
/**
 * Used for every video delete failure, in place of the manager's own message that the photo path
 * passes on.
 */
internal const val VIDEO_DELETE_FAILED_MESSAGE = "删除失败，视频可能已不存在，或系统未允许删除。"

/**
 * Deletes the (validated) photos of the candidate. Before Android 10 the storage permission comes
 * first: the candidate waits in legacyPhotoDelete and deleteRetryNonce starts it once allowed.
 */
internal suspend fun startDeleteCandidate(
    viewModel: EchoTimeViewModel,
    persistence: DeleteStatePersistence,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    deleteAwaitingSystemResult: MutableState<PendingPhotoSystemDelete?>,
    videoDeleteAwaitingSystemResult: MutableState<PendingVideoSystemDelete?>,
    deleteRetryNonce: MutableIntState,
    legacyPhotoDelete: MutableState<DeleteCandidate?>,
    pendingPhotoDeleteRequest: MutableState<IntentSenderRequest?>,
    candidate: DeleteCandidate,
) {
    // One system confirmation at a time: a second would replace the first one's session.
    if (deleteAwaitingSystemResult.value != null || videoDeleteAwaitingSystemResult.value != null) {
        // The candidate is dropped, not queued; the user has to start the delete again.
        viewModel.postMessage(DELETE_BUSY_MESSAGE)
        return
    }
    // Below Android 10 the delete waits for WRITE_EXTERNAL_STORAGE; the candidate is kept in
    // legacyPhotoDelete and on file before any prompt opens.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        legacyPhotoDelete.value = candidate
        persistence.legacyPhoto.persist(candidate)
        // When the permission is already granted no prompt is shown and deleteRetryNonce is bumped
        // directly.
        if (hasLegacyWriteAccess(context)) deleteRetryNonce.intValue++ else launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return
    }
    // Content URI strings are parsed here and again when matching deleted URIs back to photos; Uri
    // equality compares the string form, so both sides match.
    val uris = candidate.photos.map { Uri.parse(it.contentUri) }
    // On Android 11 and later only the first batch is requested now (firstRequestUris); the
    // session built in handlePhotoDeleteResult tracks the rest.
    handlePhotoDeleteResult(
        deleteStatePersistence = persistence,
        viewModel = viewModel,
        deleteAwaitingSystemResult = deleteAwaitingSystemResult,
        pendingPhotoDeleteRequest = pendingPhotoDeleteRequest,
        candidate = candidate,
        result = MediaDeleteManager.startDelete(context, firstRequestUris(uris)),
    )
}

/** The video counterpart of startDeleteCandidate. */
internal suspend fun startVideoDeleteCandidate(
    viewModel: EchoTimeViewModel,
    deleteState: DeleteStatePersistence,
    legacyWritePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    deleteAwaitingSystemResult: MutableState<PendingPhotoSystemDelete?>,
    videoDeleteAwaitingSystemResult: MutableState<PendingVideoSystemDelete?>,
    deleteRetryNonce: MutableIntState,
    legacyVideoDelete: MutableState<VideoDeleteCandidate?>,
    pendingVideoDeleteRequest: MutableState<IntentSenderRequest?>,
    candidate: VideoDeleteCandidate,
) {
    if (deleteAwaitingSystemResult.value != null || videoDeleteAwaitingSystemResult.value != null) {
        viewModel.postMessage(DELETE_BUSY_MESSAGE)
        return
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        legacyVideoDelete.value = candidate
        deleteState.legacyVideo.persist(candidate)
        if (hasLegacyWriteAccess(context)) {
            deleteRetryNonce.intValue++
        } else {
            legacyWritePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        return
    }
    val uris = candidate.videos.map { Uri.parse(it.contentUri) }
    handleVideoDeleteResult(
        deleteStatePersistence = deleteState,
        viewModel = viewModel,
        videoDeleteAwaitingSystemResult = videoDeleteAwaitingSystemResult,
        pendingVideoDeleteRequest = pendingVideoDeleteRequest,
        candidate = candidate,
        result = MediaDeleteManager.startDelete(context, firstRequestUris(uris)),
    )
}

/**
 * A system confirmation is kept (on file too, so it outlives the process) until its result comes
 * back; a direct delete cleans up at once.
 */
internal suspend fun handlePhotoDeleteResult(
    deleteStatePersistence: DeleteStatePersistence,
    viewModel: EchoTimeViewModel,
    deleteAwaitingSystemResult: MutableState<PendingPhotoSystemDelete?>,
    pendingPhotoDeleteRequest: MutableState<IntentSenderRequest?>,
    candidate: DeleteCandidate,
    result: DeleteStartResult,
) {
    when (result) {
        is DeleteStartResult.NeedsSystemConfirmation -> {
            // The session is built from the full URI list with the same MediaDeleteQueue.start and
            // systemConfirmationBatch calls that firstRequestUris used.
            val (android10, android11) = startSession(candidate.photos.map { Uri.parse(it.contentUri) })
            val pending = PendingPhotoSystemDelete(candidate, android10, android11)
            deleteStatePersistence.photo.persist(pending)
            deleteAwaitingSystemResult.value = pending
            pendingPhotoDeleteRequest.value = result.request
        }
        // No dialog was needed, so every candidate photo counts as deleted and the album removal
        // and afterDelete run straight away.
        DeleteStartResult.DeletedDirectly -> {
            viewModel.cleanupDeletedPhotos(candidate.photos.map { it.photoKey }, candidate.albumIdToRemove)
            // afterDelete runs only after cleanupDeletedPhotos finishes, never on the confirmation
            // or failure branches.
            candidate.afterDelete?.invoke()
        }
        is DeleteStartResult.Failed -> viewModel.postMessage(result.message)
    }
}

internal suspend fun handleVideoDeleteResult(
    deleteStatePersistence: DeleteStatePersistence,
    viewModel: EchoTimeViewModel,
    videoDeleteAwaitingSystemResult: MutableState<PendingVideoSystemDelete?>,
    pendingVideoDeleteRequest: MutableState<IntentSenderRequest?>,
    candidate: VideoDeleteCandidate,
    result: DeleteStartResult,
) {
    when (result) {
        is DeleteStartResult.NeedsSystemConfirmation -> {
            val (android10, android11) = startSession(candidate.videos.map { Uri.parse(it.contentUri) })
            val pending = PendingVideoSystemDelete(candidate, android10, android11)
            deleteStatePersistence.video.persist(pending)
            videoDeleteAwaitingSystemResult.value = pending
            pendingVideoDeleteRequest.value = result.request
        }
        DeleteStartResult.DeletedDirectly -> {
            viewModel.cleanupDeletedVideos(candidate.videos.map { it.videoKey }, candidate.collectionIdToRemove)
            candidate.afterDelete?.invoke()
        }
        is DeleteStartResult.Failed -> viewModel.postMessage(VIDEO_DELETE_FAILED_MESSAGE)
    }
}

/**
 * After the system answered (resultCode set): declined ends the delete; allowed either finishes it
 * or asks for the next batch.
 */
internal suspend fun finishPhotoSystemDelete(
    context: Context,
    viewModel: EchoTimeViewModel,
    persistence: DeleteStatePersistence,
    deleteAwaitingSystemResult: MutableState<PendingPhotoSystemDelete?>,
    pendingPhotoDeleteRequest: MutableState<IntentSenderRequest?>,
    pending: PendingPhotoSystemDelete,
) {
    val candidate = pending.candidate
    // Any result code other than RESULT_OK skips continueSystemDelete and leaves step null, which
    // is handled as a cancel below.
    val step = if (pending.resultCode == Activity.RESULT_OK) {
        continueSystemDelete(context, pending.android10Session, pending.android11Session)
    } else {
        null
    }
    if (step is SystemDeleteStep.Next) {
        // resultCode goes back to null so the new record waits for the answer to the next request
        // instead of looking already answered.
        val next = pending.copy(android10Session = step.android10, android11Session = step.android11, resultCode = null)
        persistence.photo.persist(next)
        deleteAwaitingSystemResult.value = next
        pendingPhotoDeleteRequest.value = step.request
        return
    }
    // From here the delete is over: both the in-memory and the persisted pending records are
    // cleared before any cleanup runs.
    deleteAwaitingSystemResult.value = null
    persistence.photo.clear()
    // A cancel has no step, so the URIs come from the Android 11 session's queue as it stood when
    // the declined request was issued; an Android 10 session yields an empty list, so nothing is
    // cleaned.
    val deletedUris = step?.deleted ?: pending.android11Session?.queue?.confirmedDeletedOrMissing.orEmpty()
    // Only candidate photos whose parsed URI is in the list are kept; e.g. photos P1, P2, P3 with
    // only P1's and P3's URIs deleted give the keys of P1 and P3.
    val deletedKeys = candidate.photos.filter { Uri.parse(it.contentUri) in deletedUris }.map { it.photoKey }
    when (step) {
        null -> {
            if (deletedKeys.isNotEmpty()) {
                viewModel.cleanupLocalPhotoData(deletedKeys)
                viewModel.refreshState()
            }
            viewModel.postMessage(DELETE_CANCELLED_MESSAGE)
        }
        is SystemDeleteStep.Done -> {
            // The album is removed only on Done, and cleanupDeletedPhotos gets just the keys
            // matched above.
            viewModel.cleanupDeletedPhotos(deletedKeys, candidate.albumIdToRemove)
            candidate.afterDelete?.invoke()
        }
        is SystemDeleteStep.Failed -> {
            // Files already gone still lose their notes and album memberships, but albumIdToRemove
            // and afterDelete are skipped.
            viewModel.cleanupLocalPhotoData(deletedKeys)
            viewModel.refreshState()
            viewModel.postMessage(step.message)
        }
        is SystemDeleteStep.Next -> Unit
    }
}

/**
 * Mirrors finishPhotoSystemDelete with the video state, collection removal and the fixed video
 * failure message.
 */
internal suspend fun finishVideoSystemDelete(
    context: Context,
    viewModel: EchoTimeViewModel,
    persistence: DeleteStatePersistence,
    videoDeleteAwaitingSystemResult: MutableState<PendingVideoSystemDelete?>,
    pendingVideoDeleteRequest: MutableState<IntentSenderRequest?>,
    pending: PendingVideoSystemDelete,
) {
    val candidate = pending.candidate
    val step = if (pending.resultCode == Activity.RESULT_OK) {
        continueSystemDelete(context, pending.android10Session, pending.android11Session)
    } else {
        null
    }
    if (step is SystemDeleteStep.Next) {
        val next = pending.copy(android10Session = step.android10, android11Session = step.android11, resultCode = null)
        persistence.video.persist(next)
        videoDeleteAwaitingSystemResult.value = next
        pendingVideoDeleteRequest.value = step.request
        return
    }
    videoDeleteAwaitingSystemResult.value = null
    persistence.video.clear()
    val deletedUris = step?.deleted ?: pending.android11Session?.queue?.confirmedDeletedOrMissing.orEmpty()
    val deletedKeys = candidate.videos.filter { Uri.parse(it.contentUri) in deletedUris }.map { it.videoKey }
    when (step) {
        null -> {
            if (deletedKeys.isNotEmpty()) {
                viewModel.cleanupLocalVideoData(deletedKeys)
                viewModel.refreshVideoState()
            }
            viewModel.postMessage(DELETE_CANCELLED_MESSAGE)
        }
        is SystemDeleteStep.Done -> {
            viewModel.cleanupDeletedVideos(deletedKeys, candidate.collectionIdToRemove)
            candidate.afterDelete?.invoke()
        }
        is SystemDeleteStep.Failed -> {
            viewModel.cleanupLocalVideoData(deletedKeys)
            viewModel.refreshVideoState()
            viewModel.postMessage(VIDEO_DELETE_FAILED_MESSAGE)
        }
        is SystemDeleteStep.Next -> Unit
    }
}

/** Where a confirmed system delete goes on: done, the next request, or a failure. */
private sealed class SystemDeleteStep {
    /**
     * Next keeps this empty default; the finish functions return before reading deleted for Next.
     */
    open val deleted: List<Uri> = emptyList()

    data class Done(override val deleted: List<Uri>) : SystemDeleteStep()

    data class Next(
        val request: IntentSenderRequest,
        val android10: Android10DeleteSession?,
        val android11: Android11DeleteSession?,
    ) : SystemDeleteStep()

    /**
     * deleted holds only what was confirmed before the failing request, not the batch that failed.
     */
    data class Failed(override val deleted: List<Uri>, val message: String) : SystemDeleteStep()
}

/**
 * Android 11 and later: the confirmed batch is gone, the rest asks again batch by batch. Android
 * 10: the user allowed the item that stopped the delete, so the rest is tried again.
 */
private suspend fun continueSystemDelete(
    context: Context,
    android10: Android10DeleteSession?,
    android11: Android11DeleteSession?,
): SystemDeleteStep {
    val queue = if (android11 != null) {
        // On Android 11 the batch just confirmed is folded into the queue first; Android 10 keeps
        // its queue as it was and retries all remaining items.
        MediaDeleteRules.afterSystemConfirmation(android11.queue, android11.pendingBatch)
    } else {
        // With neither session there is nothing to track, so the delete ends as Done with no URIs.
        android10?.queue ?: return SystemDeleteStep.Done(emptyList())
    }
    if (queue.remaining.isEmpty()) return SystemDeleteStep.Done(queue.confirmedDeletedOrMissing)
    val batch = if (android11 != null) MediaDeleteRules.systemConfirmationBatch(queue) else queue.remaining
    return when (val result = MediaDeleteManager.startDelete(context, batch)) {
        // A direct delete takes everything left, so the remaining URIs count as deleted together
        // with those confirmed earlier.
        DeleteStartResult.DeletedDirectly -> SystemDeleteStep.Done(queue.confirmedDeletedOrMissing + queue.remaining)
        is DeleteStartResult.NeedsSystemConfirmation -> SystemDeleteStep.Next(
            request = result.request,
            android10 = if (android11 == null) Android10DeleteSession(queue) else null,
            android11 = if (android11 != null) Android11DeleteSession(queue, batch) else null,
        )
        is DeleteStartResult.Failed -> SystemDeleteStep.Failed(queue.confirmedDeletedOrMissing, result.message)
    }
}

/** Android 11 and later confirm at most one batch at a time; Android 10 asks item by item. */
private fun firstRequestUris(uris: List<Uri>): List<Uri> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        MediaDeleteRules.systemConfirmationBatch(MediaDeleteQueue.start(uris))
    } else {
        uris
    }

/**
 * Exactly one side of the pair is non-null: Android 11 and later get a session whose pending batch
 * is the first request, Android 10 one holding the whole queue.
 */
private fun startSession(uris: List<Uri>): Pair<Android10DeleteSession?, Android11DeleteSession?> {
    val queue = MediaDeleteQueue.start(uris)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        null to Android11DeleteSession(queue, MediaDeleteRules.systemConfirmationBatch(queue))
    } else {
        Android10DeleteSession(queue) to null
    }
}

/**
 * Checks only WRITE_EXTERNAL_STORAGE; the start functions call it only below Android 10.
 */
private fun hasLegacyWriteAccess(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
