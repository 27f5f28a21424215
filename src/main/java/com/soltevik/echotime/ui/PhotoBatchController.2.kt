package com.soltevik.echotime.ui

import android.content.Context
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountRepository
import com.soltevik.echotime.data.ai.AiRepository
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.repository.PhotoNoteRepository
import com.soltevik.echotime.data.servicebilling.ServiceBillingRepository
import com.soltevik.echotime.domain.model.PhotoItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class PhotoBatchController(
    context: Context,
    private val scope: CoroutineScope,
    internal val photos: () -> List<PhotoItem>,
    internal val notesChanged: () -> Unit,
    val reviewOnly: Boolean = false,
    internal val reviewExcluded: (String) -> Boolean = { false },
    private val api: ServiceBillingRepository = ServiceBillingRepository(context),
    internal val ai: AiRepository = AiRepository(context),
    private val backgroundEnabled: Boolean = false
) {
    private val appContext = context.applicationContext
    private val resolver = context.contentResolver
    private val database = EchoTimeDatabase.get(context)
    internal val notes = PhotoNoteRepository(database.photoNoteDao())
    private val account = AccountRepository(context)
    private val ledger = PhotoBatchLedger(database, reviewOnly)
    internal val _state = MutableStateFlow(PhotoBatchScreenState())
    val state = _state.asStateFlow()
    internal val interactions = PhotoBatchInteractions(scope, ai, account, notes, { _state.value.record }, photos, notesChanged) { error, fallback ->
        scope.launch { reportFailure(error, fallback) }
    }
    // tryEmit never suspends; with one buffer slot, a second emission while a collector is still
    // busy is dropped.
    private val completed = MutableSharedFlow<Set<String>>(extraBufferCapacity = 1)
    val completions = completed.asSharedFlow()
    private val selectionRequests = MutableSharedFlow<Pair<String, Set<String>>>(extraBufferCapacity = 1)
    val selectionAdjustments = selectionRequests.asSharedFlow()
    private var job: Job? = null
    private var paused = false
    private var foreground = true
    private val retryQueue = LinkedHashSet<String>()
    private var accountPageSelection: Pair<List<PhotoItem>, Boolean>? = null
    fun adjustSelection(single: Boolean = false) {
        val current = _state.value
        // A single adjustment sends an empty set; otherwise it sends the keys of the photos now in
        // the batch.
        current.selectionScope?.let { selectionRequests.tryEmit(it to if (single) emptySet() else current.photos.map { item -> item.photoKey }.toSet()) }
        hide()
    }
    internal fun setPaused(next: Boolean) { paused = next; _state.value = _state.value.copy(paused = next) }
    internal val canProcess: Boolean get() = foreground || _state.value.backgroundAllowed
    fun setForeground(value: Boolean) {
        foreground = value; _state.value = _state.value.copy(active = value)
        // Leaving the foreground without background permission pauses the batch, because
        // canProcess is then false.
        if (!value && !_state.value.backgroundAllowed) { setPaused(true) }
    }
    // The job and request id are captured before cancelling, and the server is told of the
    // interruption only after the cancelled job has finished, and only when the record carries a
    // non-blank request id.
    fun interruptBackground(reason: String) { setPaused(true); _state.value = _state.value.copy(backgroundAllowed = false, pauseReason = reason); val requestId = _state.value.record?.optString("requestId"); val currentJob = job; currentJob?.cancel(); scope.launch { currentJob?.join(); if (!requestId.isNullOrBlank()) { api.confirmInterruption(requestId) } } }
    internal suspend fun reportFailure(error: Exception, fallback: String) {
        // Only known user-facing messages are shown as they are; anything else uses the fallback
        val text = (error as? AccountApiException)?.userMessage
            ?: error.message?.takeIf {
                it in setOf(
                    "请先暂停当前识别。",
                    "结果仍在处理中，请稍后继续。",
                    "图片不可访问，任务已暂停。",
                    "原图片暂不可访问，备注待保存。"
                )
            }
            ?: fallback
        message(text)
        val record = _state.value.record ?: return
        // Storing the pause reason is best effort: a failed account check or write is swallowed,
        // and the message has already been shown.
        runCatching {
            checkCurrent(record.getString("userId"), record.getString("deviceId"))
            persist(copyBatchRecord(record).put("pauseReason", text))
        }
    }
    internal suspend fun beginBackground() {
        val allowed = backgroundEnabled && PhotoBatchForegroundService.begin(appContext, this)
        // The notice appears only when background work was enabled but the foreground service did
        // not start.
        _state.value = _state.value.copy(backgroundAllowed = allowed, backgroundStatus = if (!backgroundEnabled || allowed) "" else "本次请保持应用打开")
        _state.value.record?.let { record ->
            val cleared = copyBatchRecord(record)
            // The earlier pause reason is dropped from the stored record when processing starts
            // again.
            cleared.remove("pauseReason")
            persist(cleared)
        }
        if (!canProcess) { setPaused(true) }
    }
    internal fun endBackground() {
        if (backgroundEnabled) { PhotoBatchForegroundService.end(appContext, this) }
        _state.value = _state.value.copy(backgroundAllowed = false, backgroundStatus = "")
    }
    // The new state keeps only the photo list from the previous batch.
    fun accountChanged() { interactions.clear(); retryQueue.clear(); setPaused(true); job?.cancel(); endBackground(); _state.value = PhotoBatchScreenState(photos = _state.value.photos) }
    fun hideForAccountPage() {
        val current = _state.value
        val library = photos().associateBy { it.photoKey }
        // Scope keys are resolved against the current library, so keys of photos no longer present
        // are left out.
        accountPageSelection = (if (current.onlyUnnoted && current.scopeKeys.isNotEmpty()) { current.scopeKeys.mapNotNull(library::get) } else { current.photos }) to current.onlyUnnoted
        _state.value = current.copy(visible = false)
    }
}
