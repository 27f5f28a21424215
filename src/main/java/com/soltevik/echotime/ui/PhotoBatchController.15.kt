package com.soltevik.echotime.ui

import androidx.room.withTransaction
import com.soltevik.echotime.data.account.AccountRepository
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.repository.PhotoNoteRepository
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.AiPhotoRules
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class PhotoBatchController(
    private val reviewOnly: Boolean,
    private val database: EchoTimeDatabase,
    private val notes: PhotoNoteRepository,
    private val account: AccountRepository,
    runtime: PhotoRuntime,
    private val ledger: PhotoBatchLedger = PhotoBatchLedger { false },
) {
    private val uploadClients = runtime.uploadClients
    private val downloadClients = runtime.downloadClients
    private val io = runtime.io
    private val mutable = runtime.batchState
    val state: StateFlow<PhotoBatchScreenState?> = mutable.asStateFlow()
    val selectedPhotoKeys: StateFlow<Set<String>> = runtime.selectedKeysState.asStateFlow()

    private val photoContext = PhotoBatchAssetContext(
        io::queryThumbnail,
        io::queryDisplay,
        io::queryUpload,
        { fullSourceAllowed -> mutable.value.processing || mutable.value.saving || (fullSourceAllowed && mutable.value.running) },
        ::message,
    )

    @Suppress("unused")
    private suspend fun persist(record: JSONObject) {
        // Stop before writing if the job was cancelled, so a cancelled run cannot overwrite the
        // stored record.
        currentCoroutineContext().ensureActive()
        store(record)
        // The result priority is kept only while the same request stays on screen.
        mutable.value = mutable.value.copy(
            record = copyBatchRecord(record),
            resultPriority = if (record.optString("requestId") == mutable.value.record?.optString("requestId")) {
                mutable.value.resultPriority
            } else {
                emptySet()
            },
        )
    }

    @Suppress("unused")
    private suspend fun saveUserNote(photo: PhotoItem, text: String, append: Boolean): String {
        val latest = mutable.value.record ?: error("识别记录已不可用。")
        // The session check, ledger reload and note save share one transaction, so a failing check
        // throws before the note is written.
        return database.withTransaction {
            checkCurrent(latest.getString("userId"), latest.getString("deviceId"))
            val record = ledger.load(latest.getString("userId")) ?: error("识别记录已不可用。")
            // The reloaded record must be the request shown on screen; otherwise this throws and
            // nothing is saved.
            check(record.optString("requestId") == latest.optString("requestId"))
            val draft = if (append) {
            // Appending merges with the stored note and refuses an empty result; replacing only
            // trims.
            AiPhotoRules.saveEditableNoteDraft(notes.note(photo.photoKey)?.noteText.orEmpty(), text, allowEmpty = false)
        } else {
            text.trim()
        }
        notes.saveNote(photo, draft)
            // Every item with this key is marked, not just the first.
            allBatchItems(record).filter { it.optString("key") == photo.photoKey }.forEach { item ->
                item.put("userEdited", true)
                // Only ready or conflict items become saved; other states stay as they are.
                if (item.optString("state") in setOf("ready", "conflict")) {
                    item.put("state", "saved")
                    item.remove("error")
                }
            }
            store(record)
            mutable.value = mutable.value.copy(record = record)
            draft
        }
    }

    @Suppress("unused")
    private suspend fun store(record: JSONObject) {
        ledger.save(record)
    }

    // The prefix keeps review and batch keys apart for the same user.
    private fun key(userId: String): String = (if (reviewOnly) "photo_review_v1:" else "photo_batch_v1:") + userId

    private suspend fun checkCurrent(userId: String, deviceId: String) {
        val local = account.loadLocalSession()
        check(local != null && local.userId == userId && local.deviceId == deviceId) { "账号已变化，请登录原账号继续。" }
    }

    private fun message(value: String) {
        mutable.value = mutable.value.copy(message = value)
    }
}
