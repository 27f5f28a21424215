package com.soltevik.echotime.ui

import android.os.SystemClock
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.ai.AiPreparedImage
import com.soltevik.echotime.data.ai.AiRepository
import com.soltevik.echotime.data.ai.AiTaskResponse
import com.soltevik.echotime.data.servicebilling.ServiceBillingJson
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.AiPhotoRules
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

class PhotoBatchController(
    internal val photos: () -> List<PhotoItem>,
    private val reviewOnly: Boolean,
    internal val ai: AiRepository
) {
    /**
     * Recognizes one batch item: waits for its preparation, uploads its image and polls the remote
     * task until it finishes, then records the outcome on the item.
     */
    private suspend fun recognizeItemWithAccess(record: JSONObject, index: Int, preparation: Deferred<Result<AiPreparedImage>>?): JSONObject {
        val items = record.getJSONArray("items")
        val item = items.getJSONObject(index)
        // Items already ready are returned unchanged, so rerunning a batch skips finished work.
        if (item.getString("state") == "ready") return item
        val userId = record.getString("userId")
        val deviceId = record.getString("deviceId")
        checkCurrent(userId, deviceId)
        currentCoroutineContext().ensureActive()
        requireNotNull(remoteBatchReference(record, index)) { "识别任务尚未准备完成。" }.let { (sourceId, sourceItemId) ->
            suspend fun fail(message: String): JSONObject { item.put("state", "failed").put("error", message); return item }
            val hasRetry = item.has("retryOperationId")
            val createResponse = if (!hasRetry) {
                request(record, "POST", "/$sourceId/items/$sourceItemId/operation")
            } else {
                request(record, "POST", "/$sourceId/items/$sourceItemId/retry", JSONObject().put("operationId", item.getString("retryOperationId")))
            }
            val operation = ServiceBillingJson.parseOperation(createResponse.toString())
            // The retry id is only removed after the retry request returns, so a failed request
            // keeps it for the next attempt.
            if (hasRetry) item.remove("retryOperationId")
            if (operation.status == "FAILED" || operation.status == "CANCELED") {
                // Look up the task only to report its error code; lookup failures fall back to a generic message.
                val failedTask = try {
                    operation.resourceId?.let { resourceId ->
                        ai.task(taskId = resourceId, scene = "photo.describe", operationId = operation.operationId, userId = userId, deviceId = deviceId)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    null
                }
                return fail(AiPhotoRules.taskFailureMessage(failedTask?.errorCode))
            }
            var task: AiTaskResponse? = operation.resourceId?.let { resourceId ->
                ai.task(taskId = resourceId, scene = "photo.describe", operationId = operation.operationId, userId = userId, deviceId = deviceId)
            }
            // Only a missing or not-yet-uploaded task needs the image uploaded. Other statuses
            // resume from the existing task without uploading again.
            if (task == null || task.status == "preparing" || task.status == "prepared") {
                val photo = photos().firstOrNull { it.photoKey == item.getString("key") }
                    ?: error("图片不可访问，任务已暂停。")
                val prepared = try {
                    // A prefetched preparation is reused when given; otherwise the image is
                    // prepared here.
                    preparation?.await()?.getOrThrow() ?: ai.prepareImage(photo, "photo.describe")
                } catch (error: AccountApiException) {
                    // Local image errors cannot succeed on retry, so the remote task or operation
                    // is canceled before the item is marked failed. Other errors propagate.
                    if (error.errorCode?.startsWith("ai_local_image_") == true) {
                        val preparingTask = task
                        if (preparingTask != null) {
                            ai.cancelTask(preparingTask.taskId, "photo.describe", operation.operationId, userId, deviceId)
                        } else {
                            val cancel = request(record, "POST", "/$sourceId/items/$sourceItemId/cancel", JSONObject().put("operationId", operation.operationId))
                            // If the cancel is not confirmed, this throws instead of marking the
                            // item failed, leaving its state to be checked again later.
                            check(cancel.optString("status") == "CANCELED") { "识别状态仍待确认，请稍后继续。" }
                        }
                        return fail(error.userMessage)
                    }
                    throw error
                }
                // Preparation can take a while, so cancellation is checked again before the task
                // is reserved.
                currentCoroutineContext().ensureActive()
                val taskPreparation = ai.prepareTask(
                    scene = "photo.describe",
                    noteId = "batch-ai-${operation.operationId}",
                    operationId = operation.operationId,
                    prepared = prepared,
                    outputIntent = "note_draft",
                    language = "zh-CN",
                    includeLocation = false,
                    userId = userId,
                    deviceId = deviceId
                )
                val objectKey = ai.uploadImage(
                    uploadMode = taskPreparation.uploadMode,
                    upload = taskPreparation.upload,
                    prepared = prepared,
                    reservationExpiresAt = taskPreparation.reservationExpiresAt
                )
                task = ai.completeMedia(
                    taskId = taskPreparation.taskId,
                    scene = "photo.describe",
                    operationId = operation.operationId,
                    objectKey = objectKey,
                    sizeBytes = prepared.sizeBytes,
                    sha256 = prepared.sha256.takeIf {
                        // The checksum is sent only for server multipart uploads.
                        taskPreparation.uploadMode == "server_multipart"
                    },
                    reservationExpiresAt = taskPreparation.reservationExpiresAt,
                    userId = userId,
                    deviceId = deviceId
                )
            }
            var latest = requireNotNull(task)
            // An uploaded task does not start on its own; it must be executed before polling.
            if (latest.status == "media_uploaded") {
                latest = ai.executeTask(taskId = latest.taskId, scene = "photo.describe", operationId = operation.operationId, userId = userId, deviceId = deviceId)
            }
            // Polling stops after 180,000 ms (3 minutes), so at 1,500 ms per round there are at
            // most about 120 lookups. On timeout the item state is left unchanged, so a later run
            // can resume the same task.
            val deadline = SystemClock.elapsedRealtime() + 180_000L
            while (latest.status != "succeeded" && latest.status != "failed" && latest.status != "canceled") {
                if (SystemClock.elapsedRealtime() >= deadline) error("结果仍在处理中，请稍后继续。")
                delay(1_500L)
                latest = ai.task(taskId = latest.taskId, scene = "photo.describe", operationId = operation.operationId, userId = userId, deviceId = deviceId)
            }
            // The account and device are checked again before results are written to the item.
            checkCurrent(userId, deviceId)
            item.remove("retryOperationId")
            item.put("taskId", latest.taskId)
            if (latest.status == "succeeded") {
                val detail = batchDescription(latest)
                // In review-only mode the first non-blank trimmed field is used, in this order,
                // instead of requiring a note draft.
                val draft = if (reviewOnly) {
                    listOf(
                        latest.result?.noteDraft,
                        latest.result?.shortDescription,
                        latest.result?.description,
                        latest.result?.details
                    ).firstNotNullOfOrNull { value -> value?.trim()?.takeIf(String::isNotBlank) }.orEmpty()
                } else {
                    latest.result?.noteDraft?.trim().orEmpty()
                }
                item.put("detail", detail).put("draft", draft)
                    .put("state", if (draft.isNotEmpty()) "ready" else "failed")
                if (draft.isEmpty()) item.put("error", "未生成可用备注。")
            } else item.put("state", "failed").put("error", AiPhotoRules.taskFailureMessage(latest.errorCode))
            return item
        }
    }
}
