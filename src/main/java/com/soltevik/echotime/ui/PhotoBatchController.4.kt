package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountRepository
import com.soltevik.echotime.data.ai.AiRepository
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.repository.PhotoNoteRepository
import com.soltevik.echotime.data.servicebilling.ServiceBillingRepository
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.PhotoBatchSelectionRules
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

@Suppress("FunctionName")
class PhotoBatchController(
    private val scope: CoroutineScope,
    private val account: AccountRepository,
    private val api: ServiceBillingRepository,
    private val ledger: PhotoBatchLedger,
    private val database: EchoTimeDatabase,
    private val notes: PhotoNoteRepository,
    private val ai: AiRepository,
    private val mutable: MutableStateFlow<PhotoBatchScreenState>,
    val reviewOnly: Boolean = false,
) {
    val state: StateFlow<PhotoBatchScreenState> = mutable
    private var job: Job? = null
    fun open(
        selected: List<PhotoItem>,
        preserveStrategy: Boolean,
        selectionScope: String?,
        onlyUnnoted: Boolean,
    ) {
        // A previous run is still active: only reopen the dialog instead of starting again.
        if (job?.isActive == true) {
            if (onlyUnnoted) {
                mutable.value = mutable.value.copy(
                    dialogOpen = true,
                    message = "请先继续或结束上次识别。",
                )
            } else if (selected.isEmpty()) {
                mutable.value = mutable.value.copy(dialogOpen = true)
            } else {
                mutable.value = mutable.value.copy(
                    dialogOpen = true,
                    hasRecordForTarget = true,
                    photos = selected,
                )
            }
            return
        }
        // Show the dialog at once from the caller's list; the photos and keys are replaced after
        // stored notes are re-read below.
        mutable.value = mutable.value.copy(
            dialogOpen = true,
            loading = true,
            missingOnlyTarget = onlyUnnoted,
            targetSourceLabel = selectionScope,
            emptyTargetDialogOpen = false,
            targetPhotoKeys = if (onlyUnnoted) {
                selected
                    .filter { it.noteText.isBlank() }
                    .map(PhotoItem::photoKey)
            } else {
                emptyList()
            },
            photos = if (onlyUnnoted) PhotoBatchSelectionRules.unnoted(selected) else selected,
            readiness = null,
            options = null,
            noteStrategy = if (reviewOnly) "replace" else {
                // reviewOnly always forces "replace"; otherwise keep the earlier strategy only
                // when asked, else "skip".
                if (preserveStrategy) {
                    mutable.value.noteStrategy
                } else {
                    "skip"
                }
            },
            message = "",
        )
        // Kept so a second open while this runs only reopens the dialog.
        job = scope.launch {
            try {
                val accountInfo = account.loadLocalSession()
                mutable.value = mutable.value.copy(accountLoggedIn = accountInfo != null)
                if (accountInfo == null) {
                    interactions.clear()
                    mutable.value = mutable.value.copy(record = null)
                    return@launch
                }
                val saved = ledger.load(accountInfo.userId)
                // Load all notes once for the unnoted filter instead of one DAO lookup per photo.
                val noteMap = if (onlyUnnoted) notes.noteMap() else null
                // distinctBy keeps the first item per photoKey, so duplicates never reach the
                // targets.
                val targetPhotos = selected
                    .distinctBy(PhotoItem::photoKey)
                    .map { item ->
                        val currentNote = if (noteMap != null) {
                            noteMap[item.photoKey]?.noteText
                        } else {
                            database.photoNoteDao().get(item.photoKey)?.noteText
                        }.orEmpty()
                        // A photo with no stored note gets empty text and counts as unnoted.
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
                // A missing record or item list compares as not true, so it counts as no active
                // batch.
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
                val emptyTarget = hasActiveBatch &&
                    selected.isNotEmpty() &&
                    !onlyUnnoted
                // A saved record is shown for an empty plain selection, an active batch or an
                // unsettled review; otherwise it is dropped.
                mutable.value = mutable.value.copy(
                    hasRecordForTarget = emptyTarget,
                    targetPhotoKeys = targetKeys,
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
                // An existing record takes over the dialog, so readiness and AI options are not
                // fetched.
                if (mutable.value.record != null) {
                    // Funding is refreshed only when the saved batch was paused for it.
                    if (saved?.optBoolean("fundingPaused") == true) {
                        refreshFunding()
                    }
                    return@launch
                }
                interactions.clear()
                // Parsed as empty OR (reviewOnly AND more than 50). Review-only stops before any
                // request when over 50 photos.
                if (mutable.value.photos.isEmpty() || reviewOnly && mutable.value.photos.size > 50) {
                    return@launch
                }
                val loginUserId = accountInfo.userId
                val deviceId = accountInfo.deviceId
                val ready = JSONObject(
                    api.batchRequest("GET", "/options", userId = loginUserId, deviceId = deviceId),
                )
                checkCurrent(loginUserId, deviceId)
                mutable.value = mutable.value.copy(readiness = ready)
                // Readiness stays stored for display even when not eligible; AI settings are
                // skipped then.
                if (!ready.getBoolean("eligible")) {
                    return@launch
                }
                val aiSettings = ai.settingsOptions(accountInfo.userId, accountInfo.deviceId)
                checkCurrent(accountInfo.userId, accountInfo.deviceId)
                mutable.value = mutable.value.copy(options = aiSettings)
            } catch (error: CancellationException) {
                // Cancellation has to propagate; the general Exception catch below would otherwise
                // report it as a connection error.
                throw error
            } catch (error: Exception) {
                message((error as? AccountApiException)?.userMessage ?: "暂时无法连接，请重试。")
            } finally {
                // Runs on every exit, including the early returns and cancellation, so loading is
                // always cleared.
                mutable.value = mutable.value.copy(loading = false)
                updateResultPriority()
            }
        }
    }
}
