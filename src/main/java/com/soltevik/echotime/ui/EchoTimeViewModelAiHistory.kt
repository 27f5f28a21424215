package com.soltevik.echotime.ui

import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.ai.AiTaskResponse
import com.soltevik.echotime.domain.rules.AiHistoryRules
import com.soltevik.echotime.domain.rules.AiHistorySourceInfo
import com.soltevik.echotime.domain.rules.AiPhotoResultAction
import com.soltevik.echotime.domain.rules.AiPhotoRules
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// 识别记录 in the view model: the server's AI tasks of the account, a page at a time for images and
// videos, their deletion, and the local photo or video each was made from.

internal const val AI_HISTORY_IMAGE = "image"
internal const val AI_HISTORY_VIDEO = "video"
private const val AI_HISTORY_PAGE_SIZE = 20

private fun AiHistoryState.items(mediaType: String) = if (mediaType == AI_HISTORY_VIDEO) videoItems else imageItems

private fun AiHistoryState.withItems(mediaType: String, items: List<AiTaskResponse>) =
    if (mediaType == AI_HISTORY_VIDEO) copy(videoItems = items) else copy(imageItems = items)

/**
 * The first page again (append false) or the page after the loaded ones. A page already loading,
 * or no page left, asks nothing; a newer request wins over an older one still answering.
 */
fun EchoTimeViewModel.loadAiHistory(mediaType: String, append: Boolean) {
    val scope = currentBillingScope() ?: return
    val paging = aiHistoryPaging.value[mediaType] ?: AiHistoryPaging()
    if (append && (paging.loading || paging.nextCursor == null)) return
    val offset = if (append) paging.nextCursor?.toIntOrNull() ?: return else 0
    val requestId = paging.requestId + 1
    aiHistoryPaging.update { it + (mediaType to paging.copy(loading = true, appending = append, error = null, requestId = requestId)) }
    updateBillingState(scope) { it.copy(aiHistory = it.aiHistory.copy(loadingMediaType = mediaType, errorMessage = null)) }
    viewModelScope.launch {
        try {
            val page = aiRepository.listTasks(mediaType, AI_HISTORY_PAGE_SIZE, offset)
            if (aiHistoryPaging.value[mediaType]?.requestId != requestId || !isCurrentBillingAccount(scope)) return@launch
            val loaded = page.offset + page.items.size
            aiHistoryPaging.update {
                it + (mediaType to AiHistoryPaging(loaded = true, nextCursor = loaded.takeIf { page.items.isNotEmpty() && loaded < page.total }?.toString(), requestId = requestId))
            }
            updateBillingState(scope) {
                val items = if (append) (it.aiHistory.items(mediaType) + page.items).distinctBy { task -> task.taskId } else page.items
                it.copy(aiHistory = it.aiHistory.withItems(mediaType, items).copy(loadingMediaType = null))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: AccountApiException) {
            if (aiHistoryPaging.value[mediaType]?.requestId != requestId) return@launch
            aiHistoryPaging.update { it + (mediaType to paging.copy(loading = false, appending = false, error = error.userMessage, requestId = requestId)) }
            if (shouldStopBillingErrorHandling(scope, error)) return@launch
            updateBillingState(scope) { it.copy(aiHistory = it.aiHistory.copy(loadingMediaType = null, errorMessage = error.userMessage)) }
        }
    }
}

fun EchoTimeViewModel.openAiHistoryTask(task: AiTaskResponse?) {
    _state.update { it.copy(aiHistory = it.aiHistory.copy(selectedTask = task)) }
}

/** Deletes the records on the server; the local photos, videos and notes stay. */
fun EchoTimeViewModel.deleteAiHistoryTasks(taskIds: Set<String>) {
    val scope = currentBillingScope() ?: return
    if (taskIds.isEmpty()) return
    updateBillingState(scope) { it.copy(aiHistory = it.aiHistory.copy(deletingTaskIds = it.aiHistory.deletingTaskIds + taskIds, selectedTask = null)) }
    viewModelScope.launch {
        val deleted = mutableSetOf<String>()
        var failure: String? = null
        for (taskId in taskIds) {
            try {
                aiRepository.deleteTask(taskId)
                deleted += taskId
            } catch (error: AccountApiException) {
                if (shouldStopBillingErrorHandling(scope, error)) return@launch
                failure = error.userMessage
            }
        }
        updateBillingState(scope) {
            val history = it.aiHistory
            it.copy(
                aiHistory = history.copy(
                    imageItems = history.imageItems.filterNot { task -> task.taskId in deleted },
                    videoItems = history.videoItems.filterNot { task -> task.taskId in deleted },
                    deletingTaskIds = history.deletingTaskIds - taskIds,
                ),
            )
        }
        postBillingMessage(scope, failure ?: "已删除${deleted.size}条识别记录")
    }
}

/** Where a record came from: its photo or video on this device, by ordinal, or that it is gone. */
internal fun aiHistoryScreenTaskSource(state: EchoTimeUiState, task: AiTaskResponse): AiHistorySourceInfo =
    if (task.mediaType == AI_HISTORY_VIDEO || task.capability == AiPhotoRules.CAPABILITY_VIDEO_DESCRIBE) {
        AiHistoryRules.videoSource(task.localMediaKey, task.localMediaName, state.allVideos, state.videoSortOrder)
    } else {
        AiHistoryRules.photoSource(task.localMediaKey, task.localMediaName, state.allPhotos, state.sortOrder)
    }

/** Opens the record's photo or video in its detail, or says that it is no longer on this device. */
internal fun openTaskSource(state: EchoTimeUiState, viewModel: EchoTimeViewModel, navController: NavController, task: AiTaskResponse) {
    val source = aiHistoryScreenTaskSource(state, task)
    val key = task.localMediaKey
    when {
        !source.matched || key == null -> viewModel.postMessage(source.listLine)
        task.mediaType == AI_HISTORY_VIDEO || task.capability == AiPhotoRules.CAPABILITY_VIDEO_DESCRIBE ->
            navController.navigate(videoRoute(VIDEO_SOURCE_ALL, key))
        else -> navController.navigate(photoRoute("detail", PHOTO_SOURCE_ALL, PHOTO_SOURCE_ALL, key))
    }
}

/**
 * A record's text goes into a note only when it succeeded, its capability offers the note
 * actions, it has text for a note and its photo or video is still on this device.
 */
internal fun canSaveTaskNote(state: EchoTimeUiState, task: AiTaskResponse): Boolean {
    val result = task.result ?: return false
    return AiPhotoRules.isTaskSucceeded(task.status) &&
        AiPhotoResultAction.AppendNote in AiPhotoRules.resultActions(task.capability) &&
        AiPhotoRules.canSaveEditableNoteDraft(result.noteText()) &&
        aiHistoryScreenTaskSource(state, task).matched
}

/** 追加到备注 / 替换备注 of a record, to the photo or video it was made from. */
internal fun EchoTimeViewModel.saveTaskNote(task: AiTaskResponse, append: Boolean) {
    val text = task.result?.noteText().orEmpty()
    if (task.mediaType == AI_HISTORY_VIDEO || task.capability == AiPhotoRules.CAPABILITY_VIDEO_DESCRIBE) {
        saveAiResultNote(null, task.localMediaKey, text, append)
    } else {
        saveAiResultNote(task.localMediaKey, null, text, append)
    }
}
