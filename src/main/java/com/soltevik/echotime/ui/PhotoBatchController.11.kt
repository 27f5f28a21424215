package com.soltevik.echotime.ui

import android.content.Context
import android.os.PowerManager
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.ai.AiPreparedImage
import com.soltevik.echotime.data.database.EchoTimeDatabase
import java.util.concurrent.CancellationException
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class PhotoBatchController(
    private val appContext: Context,
    private val scope: CoroutineScope
) {
    private val database = EchoTimeDatabase.get(appContext)
    private val mutable = MutableStateFlow(PhotoBatchScreenState())

    private suspend fun run(
        record: JSONObject,
        onlyKeys: Set<String>? = null
    ) {
        checkCurrent(record.getString("userId"), record.getString("deviceId"))
        if (record.optBoolean("stopped")) error("该批次已停止。")
        mutable.value = mutable.value.copy(starting = true, configError = "")
        if (record.optBoolean("continuous")) authorizeQueue(record)
        var startFailure: AccountApiException? = null
        if (!record.optBoolean("continuous") && !record.has("batchId")) {
            val started = try {
                request(
                    record,
                    "POST",
                    "",
                    JSONObject()
                        .put("clientRequestId", record.getString("requestId"))
                        .put("mediaKeys", JSONArray(record.getJSONArray("items").objects().map { it.getString("key") }))
                        .put("noteStrategy", record.getString("strategy"))
                        .put("maxPoints", record.getInt("maxPoints"))
                        .put("requireFullFunding", record.optBoolean("requireFullFunding"))
                )
            } catch (failure: AccountApiException) {
                startFailure = failure
                null
            }
            if (started != null) {
                // Keeping the batchId means a rerun of this record skips the start request.
                record.put("batchId", started.getString("batchId")).remove("startFallback")
                persist(record)
            }
        }
        startFailure?.let { failure ->
            if (failure.errorCode != "batch_funding_changed") throw failure
            checkCurrent(record.getString("userId"), record.getString("deviceId"))
            val fallback = record.optJSONObject("startFallback")
            if (fallback != null) {
                store(fallback)
            } else {
                database.appSettingDao().deleteIfUnchanged(key(record.getString("userId")), record.toString())
            }
            // Reset the screen only if it still shows this request.
            if (mutable.value.record?.optString("requestId") == record.getString("requestId")) {
                mutable.value = mutable.value.copy(
                    record = fallback,
                    options = null,
                    selectionRequested = fallback != null
                )
            }
            // Refreshing the options is best effort; the start failure is rethrown below.
            try {
                val options = request(record, "GET", "/options")
                checkCurrent(record.getString("userId"), record.getString("deviceId"))
                mutable.value = mutable.value.copy(options = options)
            } catch (e: Exception) {
                // Cancellation must not be swallowed by this best-effort catch.
                if (e is CancellationException) throw e
            }
            throw failure
        }
        coroutineScope {
        }
        message("")
    }

    suspend fun recognizeItem(
        record: JSONObject,
        index: Int,
        preparation: Deferred<Result<AiPreparedImage>>
    ): JSONObject {
        // Hold the CPU awake only when background work is allowed; otherwise power stays null.
        val power = mutable.value.backgroundAllowed.takeIf { it }?.let {
            appContext.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EchoTime:BatchImage")
                .apply { acquire(240_000) }
        }
        return try {
            // The 230 s timeout ends before the 240 s wake-lock timeout, so the lock never expires
            // while recognition is still running.
            withTimeout(230_000) { recognizeItemWithAccess(record, index, preparation) }
        } catch (_: TimeoutCancellationException) {
            // A timeout becomes an ordinary error here, so callers see a failure rather than a
            // cancellation.
            error("结果仍在处理中，请稍后继续。")
        } finally {
            // A wake lock acquired with a timeout may already have released itself, so release
            // only if it is still held.
            if (power?.isHeld == true) power.release()
        }
    }

}
