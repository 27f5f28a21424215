package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountRepository
import com.soltevik.echotime.data.ai.AiRepository
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.servicebilling.ServiceBillingRepository
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.AiPhotoRules
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class PhotoBatchController(
    private val scope: CoroutineScope,
    private val photos: () -> List<PhotoItem>,
    private val notesChanged: () -> Unit,
    private val api: ServiceBillingRepository,
    private val ai: AiRepository,
    private val database: EchoTimeDatabase,
    private val account: AccountRepository
) {
    private var job: Job? = null
    private val mutable = MutableStateFlow(PhotoBatchScreenState())

    // Runs a photo batch in the background: checks the session, options and
    // consent, loads the photos with their saved notes, reloads the batch
    // options from the server, and then either persists and runs the request
    // or reports that the batch could not start.
    fun start(strategy: String, itemCount: Int, maxPoints: Int, consentAccepted: Boolean) {
        // A second call while a run is still active is ignored, so repeated taps never start a
        // parallel batch.
        if (job?.isActive == true) return
        job = scope.launch {
            // Any earlier message is cleared for the new attempt.
            mutable.value = mutable.value.copy(
                jobOpen = true,
                message = ""
            )
            try {
                // Paired with endBackground in the finally block, which also runs on error or
                // cancellation.
                beginBackground()
                val userSession = account.loadLocalSession() ?: error("请先登录。")
                val options = mutable.value.options ?: error("请重新读取权益。")
                if (!options.getBoolean("eligible")) error("开通增强权益包后可使用。")
                val consent = mutable.value.consent ?: error("请重新读取 AI 服务信息。")
                if (consent.consent.required && !consent.consent.confirmed) {
                    if (!consentAccepted) error("请确认 AI 数据处理提示。")
                    val capabilities = consent.capabilities
                    ai.confirmConsent(
                        consentVersion = consent.consent.consentVersion,
                        capability = AiPhotoRules.consentCapabilityScope(
                            capabilities.map { it.capability }
                        ),
                        provider = AiPhotoRules.consentProviderScope(
                            capabilities.map { it.provider }
                        ),
                        dataRegion = consent.consent.dataRegion,
                        userId = userSession.userId,
                        deviceId = userSession.deviceId
                    )
                }
                // The saved note always replaces the note held on screen. A photo with no saved
                // note gets an empty string.
                val selectedPhotos = mutable.value.photos.map { photo ->
                    val note = database.photoNoteDao().get(photo.photoKey)
                    photo.copy(noteText = note?.noteText.orEmpty())
                }
                // The review-only size limit shares the empty-selection message.
                if (selectedPhotos.isEmpty() ||
                    reviewOnly && selectedPhotos.size
                    > options.getInt("maxItems")
                ) {
                    error("请先选择图片。")
                }
                // With the skip strategy, a photo whose note is empty or only whitespace is kept
                // and any other is dropped.
                val visiblePhotos = selectedPhotos.let { items ->
                    if (strategy == BatchStrategySkip) {
                        items.filter { it.noteText.isNullOrBlank() }
                    } else {
                        items
                    }
                }
                // Built from the photos as held on screen, before notes are reloaded. A note saved
                // since then changes the skip filter, so the key comparison below fails and
                // nothing is sent.
                val countedPhotoKeys = mutable.value.photos
                    .filter { item -> strategy != BatchStrategySkip || item.noteText.isNullOrBlank() }
                    .take(itemCount)
                    .map { photo -> photo.photoKey }
                val freshOptions = JSONObject(
                    api.batchRequest(
                        "GET",
                        "/options",
                        userId = userSession.userId,
                        deviceId = userSession.deviceId
                    )
                )
                // Runs after the options request returns and before its result is stored or used.
                checkCurrent(userSession.userId, userSession.deviceId)
                mutable.value = mutable.value.copy(
                    options = freshOptions,
                    photos = selectedPhotos
                )
                // Uses the fresh options, not the ones checked at the start.
                val budget = batchBudget(
                    visiblePhotos.size,
                    freshOptions
                )
                // The photos to send must still be the ones counted on screen.
                if (freshOptions.getBoolean("eligible") &&
                    budget.canStart(itemCount, maxPoints) &&
                    visiblePhotos.take(itemCount).map { it.photoKey } == countedPhotoKeys
                ) {
                    // Each start gets a new requestId.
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
                                // Review-only sends just the counted photos. Otherwise every
                                // visible photo is sent, and the request is marked continuous.
                                val sourceItems = if (reviewOnly) {
                                    visiblePhotos.take(itemCount)
                                } else {
                                    visiblePhotos
                                }
                                // Item numbers start at 1, so three photos are numbered 1, 2 and
                                // 3.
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
                    request.put("continuous", !reviewOnly)
                    // The request is saved before it runs.
                    persist(request)
                    mutable.value = mutable.value.copy(paused = false, pauseConfirmOpen = false)
                    setPaused(false)
                    runWithWaiting(request)
                } else {
                    message("次数或时光点已更新，请重新选择。")
                }
            } catch (exception: Exception) {
                // Cancellation is rethrown so that it is never reported as a paused batch.
                if (exception is CancellationException) throw exception
                reportFailure(exception, "批量处理已暂停。")
            } finally {
                // Runs on success, failure and cancellation alike.
                mutable.value = mutable.value.copy(
                    jobOpen = false,
                    saving = false
                )
                notifyCompletion()
                notesChanged()
                endBackground()
            }
        }
    }
}

private const val BatchStrategySkip = "skip"
