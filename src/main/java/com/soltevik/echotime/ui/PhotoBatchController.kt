/*
 * Runs a batch of AI note drafts for the signed-in account. The batch is a JSON record that
 * persist writes through the ledger and mirrors into the screen state. open loads the session, the
 * saved record, stored notes and server options. start builds and persists a new record and passes
 * it to runWithWaiting, which repeats run after waits for the network, rate limits and retryable
 * errors. run starts one remote batch or, for a continuous record, a queue with 50-item segments,
 * then recognizes open items one at a time and saves each ready draft at once. Only one coroutine
 * is kept in job, and checkCurrent re-reads the local session after remote steps so work for a
 * changed account fails.
 */
package com.soltevik.echotime.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.PowerManager
import android.os.SystemClock
import androidx.room.withTransaction
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountRepository
import com.soltevik.echotime.data.ai.AiPreparedImage
import com.soltevik.echotime.data.ai.AiRepository
import com.soltevik.echotime.data.ai.AiTaskResponse
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.repository.PhotoNoteRepository
import com.soltevik.echotime.data.servicebilling.ServiceBillingJson
import com.soltevik.echotime.data.servicebilling.ServiceBillingRepository
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.AiPhotoRules
import com.soltevik.echotime.domain.rules.PhotoBatchBudget
import com.soltevik.echotime.domain.rules.PhotoBatchResultRules
import com.soltevik.echotime.domain.rules.PhotoBatchSelectionRules
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads every element as an object in index order; getJSONObject throws when an element is not an
 * object, and an empty array gives an empty list.
 */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)

/**
 * Turns each conflict item whose draft is absent, JSON null or blank into failed, in place, and
 * returns the same object; processRetryQueue saves conflict items only when they carry a draft, so
 * failed sends them back to recognition instead. A record without an items array makes
 * getJSONArray throw.
 */
internal fun JSONObject.recoverEmptyBatchResults(): JSONObject = apply {
    getJSONArray("items").objects()
        .filter { it.optString("state") == "conflict" && (it.isNull("draft") || it.optString("draft").isBlank()) }
        .forEach { it.put("state", "failed") }
}

/**
 * Missing options give zero quota and zero points per image, as does optInt for absent fields;
 * availablePoints is passed as null both when absent and when JSON null. Example:
 * {"remainingQuota":3,"pointsPerImage":10} with count 5 gives PhotoBatchBudget(5, 3, 10, null).
 */
internal fun batchBudget(count: Int, options: JSONObject?) = PhotoBatchBudget(
    count = count,
    remainingQuota = options?.optInt("remainingQuota") ?: 0,
    pointsPerImage = options?.optInt("pointsPerImage") ?: 0,
    availablePoints = options?.takeIf { it.has("availablePoints") && !it.isNull("availablePoints") }?.getInt("availablePoints")
)

/**
 * Sets every failed item, or only those whose key is in onlyKeys, back to pending with the
 * operation id the remote batch reports for it, dropping error, task id and draft so recognition
 * starts over; items in other states are left as they are.
 */
internal fun prepareFailedBatchRetry(
    record: JSONObject,
    remote: JSONObject,
    onlyKeys: Set<String>? = null
): JSONObject {
    val updated = record.copyBatchRecord()
    val operations = remote.getJSONArray("items").objects()
    updated.getJSONArray("items").objects().forEachIndexed { index, item ->
        if (
            item.getString("state") != "failed" ||
            onlyKeys?.contains(item.getString("key")) == false
        ) return@forEachIndexed
        // The remote entry must match both the local position and the media key; single throws
        // when none or several match, so a remote list that no longer lines up fails instead of
        // retrying a different photo.
        val operation = operations.single {
            it.getInt("index") == index && it.getString("mediaKey") == item.getString("key")
        }.getJSONObject("operation")
        item.put("retryOperationId", operation.getString("operationId"))
        item.put("state", "pending")
        item.remove("error")
        item.remove("taskId")
        item.remove("draft")
    }
    // run refuses a stopped record, and open counts only unacknowledged records as stale reviews,
    // so both flags are reset for the retried batch.
    return updated.put("stopped", false).put("acknowledged", false)
}

/**
 * reviewOnly switches to a review variant: it forces the replace strategy, uses its own ledger key
 * prefix, sends only itemCount photos as a non-continuous batch, takes the first non-blank of
 * several result texts as the draft and marks results saved without writing notes. photos is read
 * again at each step as the current library, so an item whose photo has left it cannot be saved.
 */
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
    // Single screen state, replaced through copy; its record is the last persisted batch record,
    // which loops read again before each attempt so they see saves and retries made meanwhile.
    internal val mutable = MutableStateFlow(PhotoBatchScreenState())
    val state = mutable.asStateFlow()
    // The record is passed as a lambda, so interactions always read the record currently on
    // screen; user edits go through saveUserNote.
    internal val interactions = PhotoBatchInteractions(scope, ai, account, notes, { mutable.value.record }, photos, notesChanged, ::saveUserNote)
    // With extraBufferCapacity 1, tryEmit does not suspend while the buffer has room; when nothing
    // is collecting at that moment the emitted set is lost.
    private val completed = MutableSharedFlow<Set<String>>(extraBufferCapacity = 1)
    val completions = completed.asSharedFlow()
    // Pairs the selection scope with the photo keys the caller should select again.
    private val selectionRequests = MutableSharedFlow<Pair<String, Set<String>>>(extraBufferCapacity = 1)
    val selectionAdjustments = selectionRequests.asSharedFlow()
    // The one coroutine doing batch work; most entry points return, or only reopen the dialog,
    // while it is active.
    internal var job: Job? = null
    // Read by runWithWaiting and run between items, so a pause lets the item in progress finish.
    private var paused = false
    private var foreground = true
    // Ordered set of keys waiting for a retry; a key queued twice is handled once, in the order
    // first queued.
    private val retryQueue = LinkedHashSet<String>()
    private var accountPageSelection: Pair<List<PhotoItem>, Boolean>? = null
    // A single adjustment sends an empty key set, otherwise the keys of the photos on screen;
    // nothing is emitted without a selection scope, and the dialog is hidden either way.
    fun adjustSelection(single: Boolean = false) {
        val current = mutable.value
        current.selectionScope?.let { selectionRequests.tryEmit(it to if (single) emptySet() else current.photos.map { item -> item.photoKey }.toSet()) }
        hide()
    }
    // Keeps the private flag read by the loops and the screen flag pauseRequested in step.
    internal fun setPaused(next: Boolean) { paused = next; mutable.value = mutable.value.copy(pauseRequested = next) }
    internal val canProcess: Boolean get() = foreground || mutable.value.backgroundAllowed
    // Going to the background pauses the batch unless background work was granted; coming back
    // does not unpause it.
    fun setForeground(value: Boolean) {
        foreground = value; mutable.value = mutable.value.copy(foreground = value)
        if (!value && !mutable.value.backgroundAllowed) { setPaused(true) }
    }
    // The job and request id are captured before cancelling, and the pause reason is stored only
    // after the cancelled job has finished, and only when the record carries a non-blank request
    // id.
    fun interruptBackground(reason: String) { setPaused(true); mutable.value = mutable.value.copy(backgroundAllowed = false, pauseReason = reason); val requestId = mutable.value.record?.optString("requestId"); val currentJob = job; currentJob?.cancel(); scope.launch { currentJob?.join(); if (!requestId.isNullOrBlank()) { interruptBackgroundTask(currentJob, requestId, reason) } } }
    // Shows the chosen text and also stores it as pauseReason in the saved record, so open and
    // restore can show it later; without a record nothing is stored, and any failure while
    // storing, including a changed account, is swallowed by runCatching.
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
        val record = mutable.value.record ?: return
        runCatching {
            checkCurrent(record.getString("userId"), record.getString("deviceId"))
            persist(record.copyBatchRecord().put("pauseReason", text))
        }
    }
    // The notice appears only when background work is enabled but begin returns false. The saved
    // pauseReason is removed so an earlier interruption is not shown for this run, and a batch
    // that may not run in the background now is paused at once.
    internal suspend fun beginBackground() {
        val allowed = backgroundEnabled && PhotoBatchForegroundService.begin(appContext, this)
        mutable.value = mutable.value.copy(backgroundAllowed = allowed, backgroundNotice = if (!backgroundEnabled || allowed) "" else "本次请保持应用打开")
        mutable.value.record?.let { record ->
            val cleared = record.copyBatchRecord()
            cleared.remove("pauseReason")
            persist(cleared)
        }
        if (!canProcess) { setPaused(true) }
    }
    internal fun endBackground() {
        if (backgroundEnabled) { PhotoBatchForegroundService.end(appContext, this) }
        mutable.value = mutable.value.copy(backgroundAllowed = false, backgroundNotice = "")
    }
    // Drops everything tied to the previous account: queued retries, the running job, the
    // foreground service and the screen state except the photo list; the private paused flag stays
    // true after the reset.
    fun accountChanged() { interactions.clear(); retryQueue.clear(); setPaused(true); job?.cancel(); endBackground(); mutable.value = PhotoBatchScreenState(photos = mutable.value.photos) }
    // For an unnoted-only view with scope keys, the whole scope is looked up in the current
    // library, dropping keys no longer there; otherwise the photos on screen are kept.
    fun hideForAccountPage() {
        val current = mutable.value
        val library = photos().associateBy { it.photoKey }
        accountPageSelection = (if (current.onlyUnnoted && current.scopeKeys.isNotEmpty()) { current.scopeKeys.mapNotNull(library::get) } else { current.photos }) to current.onlyUnnoted
        mutable.value = current.copy(visible = false)
    }

    // A funding-paused record refreshes funding, a pending next-batch choice is prepared again,
    // and only otherwise is the remembered selection reopened with the current note strategy; it
    // is cleared first, so a second return falls back to the screen state.
    fun returnFromAccountPage() {
        val selection = accountPageSelection
        accountPageSelection = null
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
            selectionScope = mutable.value.selectionScope,
            onlyUnnoted = selection?.second ?: mutable.value.onlyUnnoted
        )
    }

    // Follows the same order as returnFromAccountPage, but rebuilds an unnoted-only view from
    // scopeKeys and the current library, so photos removed from the library drop out.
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
        val reopened = if (current.onlyUnnoted) {
            current.scopeKeys.mapNotNull(byKey::get)
        } else {
            current.photos
        }
        open(reopened, preserveStrategy = true, selectionScope = current.selectionScope, onlyUnnoted = current.onlyUnnoted)
    }

    fun hide() {
        if (mutable.value.choosingNext) {
            mutable.value = mutable.value.copy(choosingNext = false)
        }
        // A review does not continue behind a hidden dialog: hiding pauses it.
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

    // Only sets the flag; the item in progress completes and the loops stop at their next check,
    // which is why a running batch gets a message instead of stopping at once.
    fun pause() {
        setPaused(true)
        if (mutable.value.running) {
            message("当前任务完成后暂停")
        }
    }

    // Shows the saved record of the signed-in account without opening the dialog, and only while
    // no job runs and the dialog is hidden. A saved scopeKeys array marks the record as
    // unnoted-only; checkCurrent runs after the load, so a session change in between throws to the
    // caller.
    suspend fun restore() {
        if (job?.isActive == true || mutable.value.visible) return
        val session = account.loadLocalSession() ?: return
        val record = ledger.load(session.userId)
        checkCurrent(session.userId, session.deviceId)
        mutable.value = mutable.value.copy(
            scopeKeys = record?.optJSONArray("scopeKeys")?.strings() ?: emptyList(),
            onlyUnnoted = record?.has("scopeKeys") == true,
            record = record,
            pauseReason = record?.optString("pauseReason").orEmpty()
        )
        updateResultPriority()
    }

    // Refuses while a job runs or any item is pending, waiting or ready, so open results are never
    // acknowledged. The shown record is marked acknowledged in place and persisted; failures
    // become a message.
    fun finish() {
        val record = mutable.value.record ?: return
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
                mutable.value = mutable.value.copy(visible = false)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                message((error as? AccountApiException)?.userMessage ?: "暂时无法收起结果，请重试。")
            }
        }
    }

    // Until open has loaded the ledger again, nothing of the earlier batch is shown.
    fun configureSelected() {
        mutable.value = mutable.value.copy(record = null)
        open(mutable.value.photos, selectionScope = mutable.value.selectionScope)
    }

    // Accepts only skip, append or replace and only while nothing is busy or running, so a batch
    // keeps the strategy it started with.
    fun setNoteStrategy(value: String) {
        if (value in setOf("skip", "append", "replace") &&
            !mutable.value.busy && !mutable.value.running
        ) {
            mutable.value = mutable.value.copy(noteStrategy = value)
        }
    }

    // Shows the dialog at once from selected, then loads in a coroutine: the session, the saved
    // record, each photo's stored note and, only when no saved record is shown, the server options
    // followed by ai.settingsOptions. Without a session the record is cleared and loading ends.
    fun open(
        selected: List<PhotoItem>,
        preserveStrategy: Boolean = false,
        selectionScope: String? = null,
        onlyUnnoted: Boolean = false,
    ) {
        // A previous run is still active: only reopen the dialog instead of starting again.
        if (job?.isActive == true) {
            // An unnoted-only request is refused while a run is active; a non-empty plain
            // selection is kept as queued, which holds back notifyCompletion and
            // acknowledgeIfSuccessful while the flag is set.
            if (onlyUnnoted) {
                mutable.value = mutable.value.copy(
                    visible = true,
                    message = "请先继续或结束上次识别。",
                )
            } else if (selected.isEmpty()) {
                mutable.value = mutable.value.copy(visible = true)
            } else {
                mutable.value = mutable.value.copy(
                    visible = true,
                    hasQueuedSelection = true,
                    photos = selected,
                )
            }
            return
        }
        // busy stays true until the coroutine's finally; options and consent are cleared so start
        // cannot use values from an earlier opening.
        mutable.value = mutable.value.copy(
            visible = true,
            busy = true,
            onlyUnnoted = onlyUnnoted,
            selectionScope = selectionScope,
            scopeKeys = if (onlyUnnoted) {
                // First guess from the notes the items carry; the coroutine recomputes scopeKeys
                // and photos from stored notes.
                selected
                    .filter { it.noteText.isBlank() }
                    .map(PhotoItem::photoKey)
            } else {
                emptyList()
            },
            photos = if (onlyUnnoted) PhotoBatchSelectionRules.unnoted(selected) else selected,
            options = null,
            consent = null,
            noteStrategy = if (reviewOnly) "replace" else {
                if (preserveStrategy) {
                    mutable.value.noteStrategy
                } else {
                    "skip"
                }
            },
            message = "",
        )
        job = scope.launch {
            try {
                val accountInfo = account.loadLocalSession()
                mutable.value = mutable.value.copy(signedIn = accountInfo != null)
                if (accountInfo == null) {
                    interactions.clear()
                    mutable.value = mutable.value.copy(record = null)
                    return@launch
                }
                val saved = ledger.load(accountInfo.userId)
                // One noteMap read covers an unnoted-only selection; otherwise each photo's note
                // is read from the dao separately.
                val noteMap = if (onlyUnnoted) notes.noteMap() else null
                // distinctBy keeps the first photo of each key.
                val targetPhotos = selected
                    .distinctBy(PhotoItem::photoKey)
                    // A review leaves out the photos its caller has excluded.
                    .filterNot { reviewExcluded(it.photoKey) }
                    .map { item ->
                        val currentNote = if (noteMap != null) {
                            noteMap[item.photoKey]?.noteText
                        } else {
                            database.photoNoteDao().get(item.photoKey)?.noteText
                        }.orEmpty()
                        item.copy(noteText = currentNote)
                    }
                val photos = if (onlyUnnoted) {
                    PhotoBatchSelectionRules.unnoted(targetPhotos)
                } else {
                    targetPhotos
                }
                val targetKeys = if (onlyUnnoted) {
                    targetPhotos
                        .filter { it.noteText.isBlank() }
                        .map(PhotoItem::photoKey)
                } else {
                    emptyList()
                }
                val batch = saved?.getJSONArray("items")?.objects()
                val hasActiveBatch = batch?.any {
                    it.getString("state") in setOf(
                        "pending",
                        "waiting",
                        "ready",
                    )
                } == true
                // An unacknowledged record with results still waiting to be settled.
                val staleReview = onlyUnnoted &&
                    saved != null &&
                    !saved.optBoolean("acknowledged") &&
                    saved.batchResults().any { result ->
                        result.optString("state") !in setOf(
                            "saved",
                            "skipped",
                        )
                    }
                // A non-empty plain selection made while the saved batch is still open does not
                // replace it; it is flagged as queued.
                val emptyTarget = hasActiveBatch &&
                    selected.isNotEmpty() &&
                    !onlyUnnoted
                mutable.value = mutable.value.copy(
                    hasQueuedSelection = emptyTarget,
                    scopeKeys = targetKeys,
                    photos = photos,
                    record = if ((selected.isEmpty() && !onlyUnnoted) ||
                        hasActiveBatch ||
                        staleReview
                    ) saved else null,
                    message = if (hasActiveBatch || staleReview) {
                        saved?.optString("pauseReason").orEmpty()
                    } else {
                        ""
                    },
                )
                // A shown record ends the loading; a funding-paused one first refreshes funding so
                // the options reflect current points.
                if (mutable.value.record != null) {
                    if (saved?.optBoolean("fundingPaused") == true) {
                        refreshFunding()
                    }
                    return@launch
                }
                interactions.clear()
                // With no photos left, or a review of more than 50, options are never loaded, so
                // start fails for lack of them.
                if (mutable.value.photos.isEmpty() || reviewOnly && mutable.value.photos.size > 50) {
                    return@launch
                }
                val loginUserId = accountInfo.userId
                val deviceId = accountInfo.deviceId
                val ready = JSONObject(
                    api.batchRequest("GET", "/options", userId = loginUserId, deviceId = deviceId),
                )
                // The session is checked again after the network call, so options for an account
                // that changed meanwhile are not shown.
                checkCurrent(loginUserId, deviceId)
                mutable.value = mutable.value.copy(options = ready)
                // An ineligible account sees the options but gets no consent settings, which start
                // requires.
                if (!ready.getBoolean("eligible")) {
                    return@launch
                }
                val aiSettings = ai.settingsOptions()
                checkCurrent(accountInfo.userId, accountInfo.deviceId)
                mutable.value = mutable.value.copy(consent = aiSettings)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message((error as? AccountApiException)?.userMessage ?: "暂时无法连接，请重试。")
            } finally {
                mutable.value = mutable.value.copy(busy = false)
                updateResultPriority()
            }
        }
    }

    // Runs a photo batch in the background: checks the session, options and
    // consent, loads the photos with their saved notes, reloads the batch
    // options from the server, and then either persists and runs the request
    // or reports that the batch could not start.
    fun start(strategy: String, itemCount: Int, maxPoints: Int, consentAccepted: Boolean) {
        if (job?.isActive == true) return
        job = scope.launch {
            mutable.value = mutable.value.copy(
                running = true,
                message = ""
            )
            try {
                // Background work is requested before any network call; when it is refused while
                // the app is in the background, runWithWaiting later returns at once because
                // canProcess is false.
                beginBackground()
                val userSession = account.loadLocalSession() ?: error("请先登录。")
                val options = mutable.value.options ?: error("请重新读取权益。")
                if (!options.getBoolean("eligible")) error("开通增强权益包后可使用。")
                val consent = mutable.value.consent ?: error("请重新读取 AI 服务信息。")
                // Consent is confirmed on the server only when required and not yet given, and
                // then only if the user accepted it in this call.
                if (consent.consent.required && !consent.consent.confirmed) {
                    if (!consentAccepted) error("请确认 AI 数据处理提示。")
                    val capabilities = consent.capabilities
                    ai.confirmConsent(
                        consentVersion = consent.consent.consentVersion,
                        capabilityScope = AiPhotoRules.consentCapabilityScope(
                            capabilities.map { it.capability }
                        ),
                        providerScope = AiPhotoRules.consentProviderScope(
                            capabilities.map { it.provider }
                        ),
                        dataRegion = consent.consent.dataRegion
                    )
                }
                // Notes are re-read from the dao because they may have changed since the dialog
                // was opened.
                val selectedPhotos = mutable.value.photos.map { photo ->
                    val note = database.photoNoteDao().get(photo.photoKey)
                    photo.copy(noteText = note?.noteText.orEmpty())
                }
                // Reviews are capped by maxItems from the options; other batches only need a
                // non-empty selection here.
                if (selectedPhotos.isEmpty() ||
                    reviewOnly && selectedPhotos.size
                    > options.getInt("maxItems")
                ) {
                    error("请先选择图片。")
                }
                // With the skip strategy, photos whose stored note is no longer blank are left
                // out.
                val visiblePhotos = selectedPhotos.let { items ->
                    if (strategy == BatchStrategySkip) {
                        items.filter { it.noteText.isNullOrBlank() }
                    } else {
                        items
                    }
                }
                // Built from the photos on screen with their notes from before the re-read, so it
                // holds what the user counted. Example: if one of the first itemCount photos
                // gained a note meanwhile, it is here but not in visiblePhotos, the comparison
                // below fails and the start is refused.
                val countedPhotoKeys = mutable.value.photos
                    .filter { item -> strategy != BatchStrategySkip || item.noteText.isNullOrBlank() }
                    .take(itemCount)
                    .map { photo -> photo.photoKey }
                // Options are fetched again so the budget is checked against current quota and
                // points rather than those on screen.
                val freshOptions = JSONObject(
                    api.batchRequest(
                        "GET",
                        "/options",
                        userId = userSession.userId,
                        deviceId = userSession.deviceId
                    )
                )
                checkCurrent(userSession.userId, userSession.deviceId)
                mutable.value = mutable.value.copy(
                    options = freshOptions,
                    photos = selectedPhotos
                )
                val budget = batchBudget(
                    visiblePhotos.size,
                    freshOptions
                )
                // The photos to send must still be the ones counted on screen.
                if (freshOptions.getBoolean("eligible") &&
                    budget.canStart(itemCount, maxPoints) &&
                    visiblePhotos.take(itemCount).map { it.photoKey } == countedPhotoKeys
                ) {
                    // A fresh requestId names this batch in the ledger and is sent as the start's
                    // clientRequestId; save and refreshFunding compare it to tell whether a record
                    // is still this batch.
                    val request = JSONObject()
                        .put("userId", userSession.userId)
                        .put("deviceId", userSession.deviceId)
                        .put("requestId", UUID.randomUUID().toString())
                        .put("strategy", strategy)
                        .put("maxPoints", budget.pointsFor(itemCount))
                        .put("requireFullFunding", true)
                        .put(
                            "items",
                            JSONArray().apply {
                                // A review lists only the counted photos; other batches list every
                                // visible photo, while maxPoints is computed for itemCount.
                                val sourceItems = if (reviewOnly) {
                                    visiblePhotos.take(itemCount)
                                } else {
                                    visiblePhotos
                                }
                                sourceItems.forEachIndexed { index, item ->
                                    put(
                                        JSONObject()
                                            .put("number", index + 1)
                                            .put("key", item.photoKey)
                                            .put("originalNote", item.noteText)
                                            .put("state", "pending")
                                    )
                                }
                            }
                        )
                    // Non-review batches are continuous: run authorizes a queue and starts a
                    // remote batch per 50-item segment instead of one remote batch.
                    request.put("continuous", !reviewOnly)
                    // A next batch continues the record on screen; a first batch limited to
                    // unnoted photos keeps its scope, so remainingUnnoted can offer the rest.
                    val previous = mutable.value.record
                    if (mutable.value.choosingNext && previous != null) {
                        request.continueFrom(previous)
                    } else if (mutable.value.onlyUnnoted) {
                        request.put("scopeKeys", JSONArray(mutable.value.scopeKeys))
                            .put("attemptedKeys", JSONArray(request.getJSONArray("items").objects().map { it.getString("key") }))
                    }
                    // The record is persisted before any remote call, so an interrupted start
                    // leaves it in the ledger.
                    persist(request)
                    mutable.value = mutable.value.copy(pauseRequested = false, choosingNext = false)
                    setPaused(false)
                    runWithWaiting(request)
                } else {
                    // Lost eligibility, a refused budget or a changed count leads here without
                    // touching the ledger.
                    message("次数或时光点已更新，请重新选择。")
                }
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                reportFailure(exception, "批量处理已暂停。")
            } finally {
                mutable.value = mutable.value.copy(
                    running = false,
                    busy = false
                )
                notifyCompletion()
                notesChanged()
                endBackground()
            }
        }
    }

    // Ignored while a job runs or without a record; otherwise resumeTask gets copyBatchRecord() of
    // the shown record with the extra points.
    fun resume(additionalPoints: Int = 0) {
        if (job?.isActive == true) return
        val record = mutable.value.record?.copyBatchRecord() ?: return
        job = scope.launch { resumeTask(record, additionalPoints) }
    }

    // While a job runs, stop only asks for a pause. Otherwise it ends the batch: open items become
    // skipped, ready ones become conflict because their draft was never written, and the record is
    // stored as stopped and acknowledged.
    fun stop() {
        if (job?.isActive == true) {
            pause()
            return
        }
        val record = mutable.value.record?.copyBatchRecord() ?: return
        job = scope.launch {
            mutable.value = mutable.value.copy(busy = true)
            try {
                val userId = record.getString("userId")
                val deviceId = record.getString("deviceId")
                checkCurrent(userId, deviceId)
                // Stop every remote batch that may still be in flight before settling the local items.
                val remote = record.getJSONArray("items").objects().mapIndexedNotNull { index, item ->
                    if (setOf("pending", "waiting", "ready").contains(item.optString("state"))) record.remoteBatchReference(index)?.first else null
                }.toSet()
                // The set holds each identifier once, so each gets a single stop request even when
                // several open items share it; a failing request aborts before any local state
                // changes.
                remote.forEach { identifier -> request(record, "POST", "/$identifier/stop") }
                checkCurrent(userId, deviceId)
                record.getJSONArray("items").objects()
                    .filter { setOf("pending", "waiting").contains(it.getString("state")) }
                    .forEach { it.put("state", "skipped") }
                record.getJSONArray("items").objects()
                    .filter { it.getString("state") == "ready" }
                    .forEach {
                        it.put("state", "conflict")
                        it.put("error", "识别已结束，备注未写入。")
                    }
                record.put("stopped", true)
                record.put("acknowledged", true)
                persist(record)
                mutable.value = mutable.value.copy(
                    running = false,
                    message = ""
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                message((error as? AccountApiException)?.userMessage ?: "暂时无法结束，请重试。")
            } finally {
                mutable.value = mutable.value.copy(
                    busy = false
                )
                notifyCompletion()
            }
        }
    }

    // Returns scope keys not yet attempted whose photo is still in the library with a blank note.
    // Example: scopeKeys [a, b, c], attemptedKeys [a] and c since noted gives [b]; a record
    // without scopeKeys gives an empty list.
    fun remainingUnnoted(): List<PhotoItem> {
        val batchRecord = mutable.value.record ?: return emptyList()
        val attempted = batchRecord.optJSONArray("attemptedKeys")?.strings().orEmpty().toSet()
        val currentItems = photos().associateBy { it.photoKey }
        return batchRecord.optJSONArray("scopeKeys")?.strings().orEmpty()
            .filterNot(attempted::contains)
            .mapNotNull(currentItems::get)
            .filter { it.noteText.isBlank() }
    }

    // Sets up the choice of a next batch: choosingNext makes start continue the shown record, the
    // strategy resets to skip, and the candidates are up to 50 photos from remainingUnnoted whose
    // stored note is still blank; options and consent are then fetched for start.
    fun prepareNextBatch() {
        if (job?.isActive == true) return
        val current = mutable.value.record ?: return
        // A new batch is only prepared once nothing in the current one is still open.
        if (current.getJSONArray("items").objects().any { it.optString("state") in setOf("pending", "waiting", "ready") }) return
        job = scope.launch {
            mutable.value = mutable.value.copy(
                choosingNext = true,
                preparing = true,
                noteStrategy = "skip",
                options = null,
                consent = null,
                message = ""
            )
            try {
                checkCurrent(current.getString("userId"), current.getString("deviceId"))
                // Stored notes are read again, so a photo noted since the library list was built
                // drops out.
                val noteMap = notes.noteMap()
                val candidates = remainingUnnoted()
                    .map { item -> item.copy(noteText = noteMap[item.photoKey]?.noteText ?: "") }
                    .filter { it.noteText.isBlank() }
                    .take(50)
                mutable.value = mutable.value.copy(
                    scopeKeys = current.optJSONArray("scopeKeys")?.let { it.strings() } ?: emptyList(),
                    photos = candidates
                )
                val historyOptions = request(current, "GET", "/options")
                val settingsOptions = ai.settingsOptions()
                // The user or device may have changed while the options were loading.
                checkCurrent(current.getString("userId"), current.getString("deviceId"))
                mutable.value = mutable.value.copy(
                    options = historyOptions,
                    consent = settingsOptions
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                reportFailure(error, "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u91cd\u8bd5\u3002")
            } finally {
                mutable.value = mutable.value.copy(preparing = false)
            }
        }
    }

    // Queues every failed, ready or conflict result; processRetryQueue saves those with a draft
    // and sends failed ones to recognition again.
    fun retryFailed() {
        val keys = (mutable.value.record?.let { it.batchResults() } ?: emptyList())
            .filter { it.optString("state") in setOf("failed", "ready", "conflict") }
            .map { it.getString("key") }
        enqueueRetry(keys)
    }

    fun retryItem(key: String) {
        enqueueRetry(listOf(key))
    }

    // Keys join the ordered set, so duplicates collapse, and run at once when no job is active.
    private fun enqueueRetry(keys: List<String>) {
        retryQueue.addAll(keys)
        val running = job
        if (running != null && running.isActive) {
            message("\u672c\u6279\u5904\u7406\u540e\u91cd\u8bd5")
            // Retries wait until the running batch has finished.
            running.invokeOnCompletion {
                scope.launch { enqueueRetryTask() }
            }
            return
        }
        processRetryQueue()
    }

        // Works through the queue in one job, one key at a time: a ready or conflict item with a
        // draft is saved, a failed one is reset and run for that key alone. A key whose item is
        // missing or has no remote reference is skipped; no record, or promotingResult returning
        // null, ends the loop with the rest still queued.
        fun processRetryQueue() {
            if (job?.isActive == true || retryQueue.isEmpty()) return
            job = scope.launch {
                mutable.value = mutable.value.copy(running = true, message = "")
                try {
                    beginBackground()
                    while (retryQueue.isNotEmpty()) {
                        // The key leaves the queue before it is handled, so a key whose retry
                        // fails is not picked up again by a later pass.
                        val key = retryQueue.first()
                        retryQueue.remove(key)
                        val record = mutable.value.record ?: break
                        val current = record.promotingResult(key) ?: break
                        val item = current.getJSONArray("items").objects().firstOrNull {
                            it.getString("key") == key
                        } ?: continue
                        checkCurrent(current.getString("userId"), current.getString("deviceId"))
                        val state = item.optString("state")
                        if ((state == "ready" || state == "conflict") &&
                            item.optString("draft").isNotBlank()
                        ) {
                            persist(current)
                            save(current, item)
                        } else if (state == "failed") {
                            val position = current.getJSONArray("items").objects()
                                .indexOfFirst { it.getString("key") == key }
                            val reference = current.remoteBatchReference(position) ?: continue
                            val latest = request(current, "GET", "/${reference.first}")
                            // For a continuous record the remote entry at the item's index must
                            // still carry the same media key; its operation id is then stored, the
                            // item becomes pending and the record is reopened. A non-continuous
                            // record is reset through prepareFailedBatchRetry for this key only.
                            val nextJob = if (current.optBoolean("continuous")) {
                                val operation = latest.getJSONArray("items").objects().first {
                                    it.getInt("index") == reference.second.toInt()
                                }
                                if (operation.getString("mediaKey") != key) {
                                    error("批量任务已变化，请重新打开。")
                                }
                                item.put(
                                    "retryOperationId",
                                    operation.getJSONObject("operation").getString("operationId"),
                                ).put("state", "pending")
                                item.remove("error")
                                current.put("stopped", false).put("acknowledged", false)
                            } else {
                                prepareFailedBatchRetry(current, latest, setOf(key))
                            }
                            // The reset record is persisted before it runs, and only this key is
                            // run.
                            persist(nextJob)
                            setPaused(false)
                            runWithWaiting(nextJob, setOf(key))
                        }
                    }
                    // After the loop the batch is acknowledged if every result is now settled.
                    acknowledgeIfSuccessful()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    reportFailure(error, "暂时无法重试，请稍后再试。")
                } finally {
                    mutable.value = mutable.value.copy(running = false, pauseRequested = false)
                    notifyCompletion()
                    notesChanged()
                    endBackground()
                }
            }
        }

    // Saves every ready draft in order; the first failing save stops the rest and becomes a
    // message. A settled batch is then acknowledged.
    fun saveReady() {
        if (job?.isActive == true) return
        val value = mutable.value.record ?: return
        val record = value.copyBatchRecord() ?: return
        job = scope.launch {
            mutable.value = mutable.value.copy(
                busy = true,
                message = ""
            )
            try {
                val items = record.getJSONArray("items")
                val ready = items.objects().filter {
                    it.getString("state") == "ready"
                }
                for (item in ready) {
                    save(record, item)
                }
                acknowledgeIfSuccessful()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                message(
                    (error as? AccountApiException)?.userMessage
                        ?: "备注保存失败。"
                )
            } finally {
                mutable.value = mutable.value.copy(busy = false)
                notifyCompletion()
                notesChanged()
                endBackground()
            }
        }
    }

    // Left unchanged while busy or running, and while any item is pending or waiting; otherwise
    // the keys whose state needs attention become the priority set.
    private fun updateResultPriority() {
        val value = mutable.value
        val results = value.record?.batchResults().orEmpty()
        if (value.busy || value.running) return
        if (results.any { it.optString("state") in setOf("pending", "waiting") }) {
            return
        }
        val keys = results.filter { result ->
            PhotoBatchResultRules.needsAttention(result.optString("state"))
        }.map { it.getString("key") }.toSet()
        mutable.value = value.copy(resultPriority = keys)
    }

    // Emits the result keys once no item is pending, waiting or ready; nothing is emitted while a
    // queued selection exists or without results.
    internal fun notifyCompletion() {
        updateResultPriority()
        val value = mutable.value
        val results = value.record?.batchResults().orEmpty()
        if (value.hasQueuedSelection || results.isEmpty()) return
        if (
            results.any {
                it.getString("state") in setOf("pending", "waiting", "ready")
            }
        ) return
        completed.tryEmit(results.map { it.getString("key") }.toSet())
    }

    // Acknowledges only with no queued selection, every result saved or skipped and nothing left
    // in remainingUnnoted, so a scope with photos still unnoted stays open for a next batch.
    private suspend fun acknowledgeIfSuccessful() {
        val value = mutable.value
        val current = value.record ?: return
        val record = current.copyBatchRecord() ?: return
        val results = record.batchResults()
        if (value.hasQueuedSelection || results.isEmpty()) return
        val terminal = setOf("saved", "skipped")
        if (results.any { it.getString("state") !in terminal }) return
        if (remainingUnnoted().isNotEmpty()) return
        val userId = record.getString("userId")
        val deviceId = record.getString("deviceId")
        checkCurrent(userId, deviceId)
        record.put("acknowledged", true)
        persist(record)
    }

    /**
     * Runs the batch and keeps retrying while it is not paused: waits for the network,
     * for other AI tasks and for recognition results before giving up on an error.
     */
    internal suspend fun runWithWaiting(initial: JSONObject, onlyKeys: Set<String>? = null) {
        // The rate-limit and confirm counters restart whenever the first open item changes, giving
        // each item its own allowance; the network counter covers the whole call.
        var rateLimitKey: String? = null
        var confirmKey: String? = null
        var rateLimitWaits = 0
        var confirmRetries = 0
        var networkWaits = 0
        while (true) {
            // Checked before each attempt, so a pause or lost background permission ends the loop
            // without an error.
            if (paused || !canProcess) {
                message("")
                return
            }
            try {
                // Each attempt starts from the latest persisted record, so items already saved or
                // failed are not run again.
                val record = mutable.value.record?.let { it.copyBatchRecord() } ?: initial
                run(record, onlyKeys)
                acknowledgeIfSuccessful()
                return
            } catch (e: AccountApiException) {
                val current = mutable.value.record
                // A funding error on a continuous record is stored as fundingPaused and ends the
                // run after the funding figures are refreshed; returnFromAccountPage and
                // reloadOptions then refresh instead of reopening.
                if (e.errorCode in setOf("batch_budget_exceeded", "billing_insufficient_points") &&
                    current != null && current.optBoolean("continuous")
                ) {
                    persist(current.copyBatchRecord().put("fundingPaused", true))
                    refreshFunding()
                    throw e
                }
                // Without an active network it waits 5 seconds up to 12 times, one minute in all
                // per call; after that the error falls through to the checks below.
                if (appContext.getSystemService(ConnectivityManager::class.java)?.activeNetwork == null) {
                    if (networkWaits++ < 12) {
                        message("\u7b49\u5f85\u7f51\u7edc")
                        delay(5000L)
                        continue
                    }
                }
                // Key of the first item that is still to be processed
                val key = mutable.value.record?.getJSONArray("items")?.objects()
                    ?.firstOrNull { setOf("pending", "waiting", "ready").contains(it.getString("state")) }
                    ?.getString("key")
                if (key != rateLimitKey) {
                    rateLimitWaits = 0
                    rateLimitKey = key
                }
                if (e.errorCode == "ai_rate_limited") {
                    // Another AI task is running: wait without limit; otherwise wait a limited number of times
                    if (e.userMessage.startsWith("\u5df2\u6709 AI \u4efb\u52a1") || rateLimitWaits++ < 12) {
                        message("\u7b49\u5f85\u5176\u4ed6\u4efb\u52a1\u5b8c\u6210")
                        delay(5000L)
                        continue
                    }
                }
                // Listed AI errors, and errors with no code and either no status or a 5xx status,
                // count as retryable. Example: status 503 without a code is retryable; status 429
                // without a code is not.
                val retryable = e.errorCode in setOf(
                    "ai_provider_unavailable",
                    "ai_timeout",
                    "ai_result_incomplete",
                    "ai_content_rejected"
                ) || (e.errorCode == null && (e.statusCode == null || e.statusCode >= 500))
                if (key != confirmKey) {
                    confirmKey = key
                    confirmRetries = 0
                }
                // At most two retries per open item, one second apart: the first two failures
                // retry and the third is thrown; with no open item nothing is retried.
                if (retryable && key != null && confirmRetries++ < 2) {
                    message("\u6b63\u5728\u786e\u8ba4\u8bc6\u522b\u7ed3\u679c\u2026")
                    delay(1000L)
                    continue
                }
                throw e
            }
        }
    }

    // One attempt at the batch: after the account and stopped checks, a non-continuous record
    // starts its single remote batch once and a continuous one authorizes its queue, then open
    // items are recognized one at a time in order and each ready draft is saved at once.
    private suspend fun run(
        record: JSONObject,
        onlyKeys: Set<String>? = null
    ) {
        checkCurrent(record.getString("userId"), record.getString("deviceId"))
        if (record.optBoolean("stopped")) error("该批次已停止。")
        mutable.value = mutable.value.copy(running = true, message = "")
        // authorizeQueue runs on every attempt with the same clientRequestId.
        if (record.optBoolean("continuous")) authorizeQueue(record)
        var startFailure: AccountApiException? = null
        // Only a non-continuous record without a batchId starts a remote batch, so a later attempt
        // reuses the stored batchId.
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
                record.put("batchId", started.getString("batchId")).remove("startFallback")
                persist(record)
            }
        }
        // Any start failure other than batch_funding_changed is thrown as is. For that code the
        // stored record is replaced by its startFallback, or handed with the ledger key to
        // deleteIfUnchanged when there is none; the screen shows the fallback only if this record
        // is still the shown one, and a fallback reopens the next-batch choice.
        startFailure?.let { failure ->
            if (failure.errorCode != "batch_funding_changed") throw failure
            checkCurrent(record.getString("userId"), record.getString("deviceId"))
            val fallback = record.optJSONObject("startFallback")
            if (fallback != null) {
                store(fallback)
            } else {
                database.appSettingDao().deleteIfUnchanged(key(record.getString("userId")), record.toString())
            }
            if (mutable.value.record?.optString("requestId") == record.getString("requestId")) {
                mutable.value = mutable.value.copy(
                    record = fallback,
                    options = null,
                    choosingNext = fallback != null
                )
            }
            // Refreshing the options is best effort; the start failure is rethrown below.
            try {
                val options = request(record, "GET", "/options")
                checkCurrent(record.getString("userId"), record.getString("deviceId"))
                mutable.value = mutable.value.copy(options = options)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
            throw failure
        }
        // coroutineScope keeps run from returning before the launched item coroutines have
        // finished.
        coroutineScope {
            val items = record.getJSONArray("items")
            // Items still open, in batch order, limited to onlyKeys when given.
            val open = (0 until items.length()).filter { index ->
                val item = items.getJSONObject(index)
                item.getString("state") in setOf("pending", "waiting", "ready") &&
                    (onlyKeys == null || item.getString("key") in onlyKeys)
            }
            // UNLIMITED capacity lets an item coroutine send its result without waiting for the
            // receive.
            val results = Channel<Pair<Int, Result<JSONObject>>>(Channel.UNLIMITED)
            // The next item's image is prepared while the current one is being recognized.
            fun prepare(index: Int) = photos().firstOrNull { it.photoKey == items.getJSONObject(index).getString("key") }
                ?.let { photo -> async { runCatching { ai.prepareImage(photo, "photo.describe") } } }
            // prepare yields null when the photo is not in the library; recognition then prepares
            // the image itself or fails.
            var preparation = open.firstOrNull()?.let(::prepare)
            for ((position, index) in open.withIndex()) {
                // A pause takes effect between items, once the current one has finished.
                if (paused || !canProcess) {
                    // The next image's preparation is cancelled when the loop stops early.
                    preparation?.cancel()
                    break
                }
                // In continuous mode the item's segment gets its remote batch before the item
                // runs.
                if (record.optBoolean("continuous")) prepareSegment(record, index)
                // pending becomes waiting and is persisted before any remote work for the item.
                if (items.getJSONObject(index).getString("state") == "pending") {
                    items.getJSONObject(index).put("state", "waiting")
                    persist(record)
                }
                val current = preparation
                preparation = open.getOrNull(position + 1)?.let(::prepare)
                // The item runs on a snapshot and the loop waits on the channel for its result, so
                // only one item is recognized at a time while the next image prepares; getOrThrow
                // rethrows an item failure, which ends this attempt.
                launch { runPhotoBatchItem(record.copyBatchRecord(), index, current, results) }
                val item = results.receive().second.getOrThrow()
                // The returned item replaces the entry at index and the record is persisted.
                items.put(index, item)
                persist(record)
                // A recognized note is written at once; a failed save leaves the item ready.
                if (item.getString("state") == "ready") save(record, item)
            }
        }
        message("")
    }

    // Turns the 230-second timeout into an ordinary error whose text reportFailure shows as is, so
    // runWithWaiting sees a failure rather than a cancellation. With background work allowed, a
    // partial wake lock is held for up to 240 seconds, longer than the timeout, and released in
    // finally if still held.
    suspend fun recognizeItem(
        record: JSONObject,
        index: Int,
        preparation: Deferred<Result<AiPreparedImage>>?
    ): JSONObject {
        val power = mutable.value.backgroundAllowed.takeIf { it }?.let {
            appContext.getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EchoTime:BatchImage")
                ?.apply { acquire(240_000) }
        }
        return try {
            withTimeout(230_000) { recognizeItemWithAccess(record, index, preparation) }
        } catch (_: TimeoutCancellationException) {
            error("结果仍在处理中，请稍后继续。")
        } finally {
            if (power?.isHeld == true) power.release()
        }
    }

    /**
     * Recognizes one batch item: waits for its preparation, uploads its image and polls the remote
     * task until it finishes, then records the outcome on the item.
     */
    private suspend fun recognizeItemWithAccess(record: JSONObject, index: Int, preparation: Deferred<Result<AiPreparedImage>>?): JSONObject {
        val items = record.getJSONArray("items")
        val item = items.getJSONObject(index)
        // A ready item is returned unchanged, so a repeated attempt saves it instead of
        // recognizing it again.
        if (item.getString("state") == "ready") return item
        val userId = record.getString("userId")
        val deviceId = record.getString("deviceId")
        checkCurrent(userId, deviceId)
        currentCoroutineContext().ensureActive()
        // The item must already have a remote reference; its first part names the remote batch and
        // its second the item in the request paths.
        requireNotNull(record.remoteBatchReference(index)) { "识别任务尚未准备完成。" }.let { (sourceId, sourceItemId) ->
            suspend fun fail(message: String): JSONObject { item.put("state", "failed").put("error", message); return item }
            // An item reset for retry uses its stored operation id through the retry path and
            // drops it afterwards; other items create a new operation.
            val hasRetry = item.has("retryOperationId")
            val createResponse = if (!hasRetry) {
                request(record, "POST", "/$sourceId/items/$sourceItemId/operation")
            } else {
                request(record, "POST", "/$sourceId/items/$sourceItemId/retry", JSONObject().put("operationId", item.getString("retryOperationId")))
            }
            val operation = ServiceBillingJson.parseOperation(createResponse.toString())
            if (hasRetry) item.remove("retryOperationId")
            if (operation.status == "FAILED" || operation.status == "CANCELED") {
                // Look up the task only to report its error code; lookup failures fall back to a generic message.
                val failedTask = try {
                    operation.resourceId?.let { resourceId ->
                        ai.task(taskId = resourceId)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    null
                }
                return fail(AiPhotoRules.taskFailureMessage(failedTask?.errorCode))
            }
            var task: AiTaskResponse? = operation.resourceId?.let { resourceId ->
                ai.task(taskId = resourceId)
            }
            // Image work happens only when there is no task yet or it is still preparing or
            // prepared; a later task is executed or polled directly.
            if (task == null || task.status == "preparing" || task.status == "prepared") {
                val photo = photos().firstOrNull { it.photoKey == item.getString("key") }
                    ?: error("图片不可访问，任务已暂停。")
                val prepared = try {
                    // A failed preparation is rethrown by getOrThrow; without one the image is
                    // prepared now.
                    preparation?.await()?.getOrThrow() ?: ai.prepareImage(photo, "photo.describe")
                } catch (error: AccountApiException) {
                    // A local image error first cleans up the remote side, deleting the task or
                    // cancelling the operation and requiring CANCELED, then fails only this item
                    // instead of the attempt.
                    if (error.errorCode?.startsWith("ai_local_image_") == true) {
                        val preparingTask = task
                        if (preparingTask != null) {
                            ai.deleteTask(preparingTask.taskId)
                        } else {
                            val cancel = request(record, "POST", "/$sourceId/items/$sourceItemId/cancel", JSONObject().put("operationId", operation.operationId))
                            check(cancel.optString("status") == "CANCELED") { "识别状态仍待确认，请稍后继续。" }
                        }
                        return fail(error.userMessage)
                    }
                    throw error
                }
                currentCoroutineContext().ensureActive()
                // The client request id is derived from the operation id, so repeating the same
                // operation sends the same id.
                val taskPreparation = ai.prepareTask(
                    capability = "photo.describe",
                    clientRequestId = "batch-ai-${operation.operationId}",
                    image = prepared,
                    mode = "note_draft",
                    locale = "zh-CN",
                    thinkingEnabled = false
                )
                val objectKey = ai.uploadImage(
                    upload = taskPreparation.upload,
                    image = prepared
                )
                // The object key returned by the upload is passed as the etag.
                task = ai.completeMedia(
                    taskId = taskPreparation.taskId,
                    etag = objectKey,
                    sizeBytes = prepared.sizeBytes
                )
            }
            var latest = requireNotNull(task)
            if (latest.status == "media_uploaded") {
                latest = ai.executeTask(taskId = latest.taskId)
            }
            // Polling every 1.5 seconds for at most 180 seconds, about 120 lookups, stays inside
            // the 230-second limit of recognizeItem.
            val deadline = SystemClock.elapsedRealtime() + 180_000L
            while (latest.status != "succeeded" && latest.status != "failed" && latest.status != "canceled") {
                if (SystemClock.elapsedRealtime() >= deadline) error("结果仍在处理中，请稍后继续。")
                delay(1_500L)
                latest = ai.task(taskId = latest.taskId)
            }
            checkCurrent(userId, deviceId)
            item.remove("retryOperationId")
            item.put("taskId", latest.taskId)
            if (latest.status == "succeeded") {
                val detail = latest.batchDescription()
                // A review takes the first non-blank of four result texts, trimmed; other batches
                // use noteDraft only. An empty draft fails the item.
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

    // Writes one draft into the notes and records the outcome on both the item and the stored
    // record. In reviewOnly the item is only marked saved. Otherwise the photo must still be in
    // the library and openable; inside a transaction the ledger must still hold this requestId,
    // and the strategy decides between writing and a conflict.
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
        val candidate = record.copyBatchRecord()
        val candidateItem = candidate.getJSONArray("items").objects().first { it.getString("key") == photo.photoKey }
        database.withTransaction {
            coroutineContext.ensureActive()
            val owner = ledger.load(userId)
            // Another batch replacing this one in the ledger makes the save fail instead of
            // writing.
            if (owner == null || owner.getString("requestId") != record.getString("requestId")) error("批量任务已变化，请重新打开。")
            val cleanOwnerItem = owner.getJSONArray("items").objects().first { it.getString("key") == photo.photoKey }
            // A saved item is not written twice, and an item the user edited keeps the user's
            // text.
            if (cleanOwnerItem.getString("state") == "saved" || cleanOwnerItem.optBoolean("userEdited")) {
                candidateItem.put("state", "saved")
                return@withTransaction
            }
            checkCurrent(userId, deviceId)
            val previous = database.photoNoteDao().get(photo.photoKey)
            val current = previous?.noteText.orEmpty()
            // skip refuses once a note exists, replace refuses when the note differs from the one
            // seen at start, and append always writes. Example: replace with originalNote "a" and
            // a current note "b" gives a conflict.
            if ((record.getString("strategy") == "skip" && current.isNotBlank()) ||
                (record.getString("strategy") == "replace" && current != item.getString("originalNote"))
            ) {
                candidateItem.put("state", "conflict").put("error", "原备注已修改，未覆盖。")
            } else {
                // Only append passes false as the third argument.
                val merged = AiPhotoRules.saveEditableNoteDraft(current, item.getString("draft"), record.getString("strategy") != "append")
                notes.saveNote(photo, merged)
                candidateItem.put("state", "saved")
            }
            // store runs inside the same withTransaction block as the note write.
            store(candidate)
        }
        // The outcome is copied back to the caller's item so run and saveReady see it.
        item.put("state", candidateItem.getString("state"))
        if (candidateItem.has("error")) item.put("error", candidateItem.getString("error"))
        mutable.value = mutable.value.copy(record = record.copyBatchRecord())
    }

    // Budget for the items still pending or waiting, against the options on screen; null without a
    // record or options.
    internal val continuationBudget: PhotoBatchBudget? get() {
        val current = mutable.value.record ?: return null
        return mutable.value.options?.let {
            batchBudget(current.getJSONArray("items").objects().count { item -> item.optString("state") in setOf("pending", "waiting") }, it)
        }
    }

    // Points still needed beyond what remains of maxPoints after committedPoints, never below
    // zero. Example: 120 needed, maxPoints 200 and committedPoints 150 leave 50, so 70 are
    // reported.
    internal val continuationPoints: Int get() {
        val current = mutable.value.record ?: return 0
        return (continuationBudget?.pointsNeeded ?: 0)
            .minus((current.optInt("maxPoints") - current.optInt("committedPoints")).coerceAtLeast(0))
            .coerceAtLeast(0)
    }

    internal suspend fun refreshFunding() {
        try {
            // With no record, the refresh ends without changing the options.
            val record = mutable.value.record ?: return
            val options = request(record, "GET", "/options")
            // The queue's committedPoints are stored only while the same request is still shown.
            if (record.has("queueId")) {
                val queue = request(record, "GET", "/queues/${record.getString("queueId")}")
                val current = mutable.value.record ?: return
                val updated = current.takeIf { it.optString("requestId") == record.optString("requestId") }
                    ?.copyBatchRecord()
                    ?: return
                updated.put("committedPoints", queue.getInt("committedPoints"))
                persist(updated)
            }
            // The options fetched first are shown only after the session check passes.
            checkCurrent(record.getString("userId"), record.getString("deviceId"))
            mutable.value = mutable.value.copy(options = options)
        } catch (cause: Exception) {
            // Cancellation is rethrown so the coroutine still stops. Any other failure clears
            // the options instead of leaving stale options shown.
            if (cause is CancellationException) throw cause
            mutable.value = mutable.value.copy(options = null)
        }
    }

    // Uses the record's requestId as the queue's clientRequestId, writes the returned queueId and
    // committedPoints into record in place and persists it.
    internal suspend fun authorizeQueue(record: JSONObject) {
        val created = request(
            record = record,
            method = "POST",
            suffix = "/queues",
            body = JSONObject()
                .put("clientRequestId", record.getString("requestId"))
                .put("maxPoints", record.getInt("maxPoints"))
        )
        checkCurrent(record.getString("userId"), record.getString("deviceId"))
        record.put("queueId", created.getString("queueId"))
            .put("committedPoints", created.getInt("committedPoints"))
        persist(record)
    }

    // Makes sure the 50-item segment holding index has a remote batch, started with the queue and
    // the segment's own requestId. Example: index 123 in a 130-item record gives start 100, count
    // 30 and requestId "<requestId>-100".
    private suspend fun prepareSegment(record: JSONObject, index: Int) {
        val segments = record.optJSONArray("segments") ?: JSONArray().also { record.put("segments", it) }
        var segment = segments.objects().firstOrNull {
            index >= it.getInt("start") && index - it.getInt("start") < it.getInt("count")
        }
        if (segment == null) {
            // Items are grouped into segments of up to 50, aligned on multiples of 50.
            val start = index / 50 * 50
            segment = JSONObject()
                .put("start", start)
                .put("count", minOf(50, record.getJSONArray("items").length() - start))
                .put("requestId", "${record.getString("requestId")}-$start")
            segments.put(segment)
        }
        if (segment.has("batchId")) return
        // The new segment is persisted before the request, so a repeated attempt reuses its
        // requestId.
        persist(record)

        val keys = record.getJSONArray("items").objects()
            .drop(segment.getInt("start"))
            .take(segment.getInt("count"))
            .map { it.getString("key") }
        val batch = request(
            record = record,
            method = "POST",
            suffix = "",
            body = JSONObject()
                .put("clientRequestId", segment.getString("requestId"))
                .put("mediaKeys", JSONArray(keys))
                .put("noteStrategy", record.getString("strategy"))
                .put("maxPoints", 500)
                .put("requireFullFunding", false)
                .put("queueId", record.getString("queueId"))
        )
        checkCurrent(record.getString("userId"), record.getString("deviceId"))
        segment.put("batchId", batch.getString("batchId"))
        persist(record)
    }

    // Every call carries the record's user and device; the response text is parsed as a JSON
    // object, so a response that is not one throws.
    private suspend fun request(
        record: JSONObject,
        method: String,
        suffix: String,
        body: JSONObject? = null
    ): JSONObject = JSONObject(
        api.batchRequest(
            method,
            suffix,
            body?.toString(),
            record.getString("userId"),
            record.getString("deviceId")
        )
    )

    @Suppress("unused")
    internal suspend fun persist(record: JSONObject) {
        currentCoroutineContext().ensureActive()
        store(record)
        // The result priority is kept only while the same request stays on screen.
        mutable.value = mutable.value.copy(
            record = record.copyBatchRecord(),
            resultPriority = if (record.optString("requestId") == mutable.value.record?.optString("requestId")) {
                mutable.value.resultPriority
            } else {
                emptySet()
            },
        )
    }

    @Suppress("unused")
    internal suspend fun saveUserNote(photo: PhotoItem, text: String, append: Boolean): String {
        val latest = mutable.value.record ?: error("识别记录已不可用。")
        return database.withTransaction {
            checkCurrent(latest.getString("userId"), latest.getString("deviceId"))
            val record = ledger.load(latest.getString("userId")) ?: error("识别记录已不可用。")
            check(record.optString("requestId") == latest.optString("requestId"))
            val draft = if (append) {
            AiPhotoRules.saveEditableNoteDraft(notes.noteMap()[photo.photoKey]?.noteText.orEmpty(), text, replace = false)
        } else {
            text.trim()
        }
        notes.saveNote(photo, draft)
            record.allBatchItems().filter { it.optString("key") == photo.photoKey }.forEach { item ->
                item.put("userEdited", true)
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

    // Reviews and batches keep separate entries for the same user.
    private fun key(userId: String): String = (if (reviewOnly) "photo_review_v1:" else "photo_batch_v1:") + userId

    // check throws when there is no local session or it belongs to a different user or device.
    internal suspend fun checkCurrent(userId: String, deviceId: String) {
        val local = account.loadLocalSession()
        check(local != null && local.userId == userId && local.deviceId == deviceId) { "账号已变化，请登录原账号继续。" }
    }

    private fun message(value: String) {
        mutable.value = mutable.value.copy(message = value)
    }
}

private const val BatchStrategySkip = "skip"
