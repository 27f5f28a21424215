package com.soltevik.echotime.ui

import android.content.ContentResolver
import android.net.Uri
import androidx.room.withTransaction
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.repository.PhotoNoteRepository
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.AiPhotoRules
import com.soltevik.echotime.domain.rules.PhotoBatchBudget
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class PhotoBatchController(
    private val photos: () -> List<PhotoItem>,
    private val reviewOnly: Boolean,
    private val resolver: ContentResolver,
    private val database: EchoTimeDatabase,
    private val notes: PhotoNoteRepository,
    private val ledger: PhotoBatchLedger,
    private val mutable: MutableStateFlow<PhotoBatchScreenState>,
) {

    private suspend fun save(record: JSONObject, item: JSONObject) {
        val userId = record.getString("userId")
        val deviceId = record.getString("deviceId")
        checkCurrent(userId, deviceId)
        if (reviewOnly) {
            item.put("state", "saved")
            persist(record)
            return
        }
        val photo = photos().firstOrNull { it.photoKey == item.getString("key") }
            ?: error("原图片暂不可访问，备注待保存。")
        val uri = Uri.parse(photo.contentUri)
        // Only checks that the original image can still be opened.
        resolver.openFileDescriptor(uri, "r")?.use { }
            ?: error("原图片暂不可访问，备注待保存。")
        // Mutate a copy so the shown record and item change only after the transaction commits; a
        // throw leaves them untouched.
        val candidate = copyBatchRecord(record)
        val candidateItem = objects(candidate.getJSONArray("items")).first { it.getString("key") == photo.photoKey }
        database.withTransaction {
            coroutineContext.ensureActive()
            val owner = ledger.load(userId)
            // A missing ledger entry or a different requestId means this batch was replaced.
            if (owner == null || owner.getString("requestId") != record.getString("requestId")) error("批量任务已变化，请重新打开。")
            val cleanOwnerItem = objects(owner.getJSONArray("items")).first { it.getString("key") == photo.photoKey }
            // An item already saved, or edited by the user, in the stored ledger is marked saved
            // without writing the note again.
            if (cleanOwnerItem.getString("state") == "saved" || cleanOwnerItem.optBoolean("userEdited")) {
                candidateItem.put("state", "saved")
                return@withTransaction
            }
            // Checked again inside the transaction, since the earlier check ran before it began.
            checkCurrent(userId, deviceId)
            val previous = database.photoNoteDao().get(photo.photoKey)
            val current = previous?.noteText.orEmpty()
            // Skip conflicts with any existing note; replace conflicts only if the note changed
            // since originalNote was captured.
            if ((record.getString("strategy") == "skip" && current.isNotBlank()) ||
                (record.getString("strategy") == "replace" && current != item.getString("originalNote"))
            ) {
                candidateItem.put("state", "conflict").put("error", "原备注已修改，未覆盖。")
            } else {
                val merged = AiPhotoRules.saveEditableNoteDraft(current, item.getString("draft"), record.getString("strategy") != "append")
                notes.saveNote(photo, merged)
                candidateItem.put("state", "saved")
            }
            store(candidate)
        }
        item.put("state", candidateItem.getString("state"))
        if (candidateItem.has("error")) item.put("error", candidateItem.getString("error"))
        mutable.value = mutable.value.copy(record = copyBatchRecord(record))
    }

    internal fun getContinuationBudget(): PhotoBatchBudget? {
        val current = mutable.value.record ?: return null
        return mutable.value.options?.let {
            batchBudget(objects(current.getJSONArray("items")).count { item -> item.optString("state") in setOf("pending", "waiting") }, it)
        }
    }

    /**
     * Points needed minus unspent points, e.g. need 10, maxPoints 8, committedPoints 5 gives 10 -
     * 3 = 7; never below 0.
     */
    internal fun getContinuationPoints(): Int {
        val current = mutable.value.record ?: return 0
        return (getContinuationBudget()?.pointsNeeded ?: 0)
            .minus((current.optInt("maxPoints") - current.optInt("committedPoints")).coerceAtLeast(0))
            .coerceAtLeast(0)
    }
}
