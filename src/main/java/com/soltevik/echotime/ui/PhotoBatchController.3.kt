package com.soltevik.echotime.ui

import android.content.Context
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountRepository
import com.soltevik.echotime.domain.model.PhotoItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PhotoBatchController(
    context: Context,
    private val scope: CoroutineScope,
    private val photos: () -> List<PhotoItem>,
    private val reviewOnly: Boolean
) {
    private val account = AccountRepository(context.applicationContext)
    private val ledger = PhotoBatchLedger(context.applicationContext)
    private val mutable = MutableStateFlow(PhotoBatchScreenState())
    private var job: Job? = null
    private var accountPageSelection: Pair<List<PhotoItem>, Boolean>? = null

    fun returnFromAccountPage() {
        // The stored selection is consumed once and cleared before any branch, so a later return
        // cannot reopen a stale selection.
        val selection = accountPageSelection
        accountPageSelection = null
        // A paused-funding record takes precedence: funding is refreshed instead of the options
        // being reopened.
        if (mutable.value.record?.optBoolean("fundingPaused") == true) {
            mutable.value = mutable.value.copy(visible = true)
            scope.launch { refreshFunding() }
            return
        }
        if (mutable.value.choosingNext && mutable.value.record != null) {
            mutable.value = mutable.value.copy(visible = true)
            prepareNextBatch()
            return
        }
        open(
            selected = selection?.first ?: mutable.value.photos,
            preserveStrategy = true,
            onlyUnnoted = selection?.second ?: mutable.value.onlyUnnoted
        )
    }

    fun reloadOptions() {
        val current = mutable.value
        if (current.record?.optBoolean("fundingPaused") == true) {
            scope.launch { refreshFunding() }
            return
        }
        if (current.choosingNext) {
            prepareNextBatch()
            return
        }
        val byKey = photos().associateBy(PhotoItem::photoKey)
        // When limited to unnoted photos, the batch is rebuilt from the current photo list by key,
        // so photos no longer present drop out.
        val reopened = if (current.onlyUnnoted) {
            current.scopeKeys.mapNotNull(byKey::get)
        } else {
            current.photos
        }
        open(reopened, preserveStrategy = true, onlyUnnoted = current.onlyUnnoted)
    }

    fun hide() {
        if (mutable.value.choosingNext) {
            mutable.value = mutable.value.copy(choosingNext = false)
        }
        if (reviewOnly) setPaused(true)
        val items = mutable.value.record?.batchResults().orEmpty()
        // A settled batch is acknowledged instead of just being hidden.
        if (job?.isActive != true && items.isNotEmpty() &&
            items.all { it.getString("state") in setOf("saved", "skipped") }
        ) {
            finish()
        } else {
            mutable.value = mutable.value.copy(visible = false)
        }
    }

    fun pause() {
        setPaused(true)
        if (mutable.value.running) {
            message("当前任务完成后暂停")
        }
    }

    suspend fun restore() {
        // Nothing is restored over an active job or a visible sheet, so live state is never
        // overwritten.
        if (job?.isActive == true || mutable.value.visible) return
        val session = account.loadLocalSession() ?: return
        val record = ledger.load(session.userId)
        checkCurrent(session.userId, session.deviceId)
        mutable.value = mutable.value.copy(
            scopeKeys = record?.optJSONArray("scopeKeys")?.strings() ?: emptyList(),
            onlyUnnoted = record?.has("scopeKeys") == true,
            restored = true,
            record = record,
            pauseReason = record?.optString("pauseReason").orEmpty()
        )
        updateResultPriority()
    }

    fun finish() {
        val record = mutable.value.record ?: return
        // Acknowledging is refused while a job runs or any item is still pending, waiting or
        // ready.
        if (job?.isActive == true ||
            record.getJSONArray("items").objects().any {
                it.getString("state") in setOf("pending", "waiting", "ready")
            }
        ) return
        job = scope.launch {
            try {
                checkCurrent(record.getString("userId"), record.getString("deviceId"))
                record.put("acknowledged", true)
                persist(record)
                // The sheet hides only after the acknowledgement is persisted; on failure it stays
                // visible with a message.
                mutable.value = mutable.value.copy(visible = false)
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine still cancels instead of showing an
                // error.
                if (error is CancellationException) throw error
                message((error as? AccountApiException)?.userMessage ?: "暂时无法收起结果，请重试。")
            }
        }
    }

    fun configureSelected() {
        mutable.value = mutable.value.copy(record = null)
        open(mutable.value.photos)
    }

    fun setNoteStrategy(value: String) {
        // Unknown values, and changes while busy or running, are ignored.
        if (value in setOf("skip", "append", "replace") &&
            !mutable.value.busy && !mutable.value.running
        ) {
            mutable.value = mutable.value.copy(noteStrategy = value)
        }
    }

}
