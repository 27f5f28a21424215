/*
 * Saves a note, dismissing on success or showing the error otherwise.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun saveBatchNote(
    controller: PhotoBatchController,
    key: String,
    text: String,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        controller.interactions.save(key, text)
        onDismiss()
    } catch (e: Exception) {
        // Rethrown so that cancellation stops the coroutine rather than showing as an error.
        if (e is CancellationException) throw e
        error.value = e.message ?: "备注保存失败。"
    } finally {
        // Runs on success, failure and cancellation alike.
        saving.value = false
    }
}
