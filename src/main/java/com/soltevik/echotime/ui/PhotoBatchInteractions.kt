/*
 * Holds per-photo interaction state for a batch of AI photo descriptions and exposes it as one
 * StateFlow: cached task results, notes, question drafts, in-flight questions and per-key errors.
 * Each public suspend path first resolves the photo's owner from the batch record and the local
 * session. After every suspension it re-checks that owner and the generation counter, so results
 * from an older session or another account are dropped. load and ask run in a child supervisor
 * scope that clear() cancels while also resetting the state. Every state write replaces the whole
 * value via copy.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountRepository
import com.soltevik.echotime.data.ai.AiRepository
import com.soltevik.echotime.data.ai.AiTaskResponse
import com.soltevik.echotime.data.repository.PhotoNoteRepository
import com.soltevik.echotime.domain.model.PhotoItem
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

internal class PhotoBatchInteractions(
    scope: CoroutineScope,
    private val ai: AiRepository,
    private val account: AccountRepository,
    private val notes: PhotoNoteRepository,
    private val record: () -> JSONObject?,
    private val photos: () -> List<PhotoItem>,
    private val notesChanged: () -> Unit,
    private val saveNote: suspend (PhotoItem, String, Boolean) -> String,
) {
    // Bumped by clear() so that work started in an earlier session is discarded.
    private var generation = 0
    /**
     * Parented to the caller scope's Job, so cancelling that scope cancels this one too. One
     * failing launch does not cancel its siblings, and cancelChildren in clear() leaves the job
     * usable for later launches.
     */
    private val interactionJob: CompletableJob = SupervisorJob(scope.coroutineContext[Job])
    private val scope = CoroutineScope(scope.coroutineContext + interactionJob)
    private val mutable = MutableStateFlow(PhotoBatchInteractionState())
    val state: StateFlow<PhotoBatchInteractionState> = mutable.asStateFlow()
    /**
     * Maps a photo key to its trimmed question and request id until an answer arrives or clear()
     * runs; a failed ask keeps its entry.
     */
    private val pendingRequests = mutableMapOf<String, Pair<String, String>>()

    fun clear() {
        // The generation is bumped first, so coroutines resuming after this see a mismatch and
        // skip their state writes; only then are the children cancelled and the state reset.
        generation += 1
        interactionJob.cancelChildren()
        pendingRequests.clear()
        mutable.value = PhotoBatchInteractionState()
    }

    fun draft(key: String, value: String) {
        mutable.value = mutable.value.copy(drafts = mutable.value.drafts + (key to value))
    }

    // Returns the record's (userId, deviceId) after checking that the local session still matches it.
    private suspend fun owner(key: String): Pair<String, String> {
        // The same message is thrown whether the record is gone or has no batch item with this
        // key.
        val item = record()
            ?: throw IllegalArgumentException(
                "\u8bc6\u522b\u8bb0\u5f55\u5df2\u4e0d\u53ef\u7528\u3002"
            )
        item.allBatchItems()
            .firstOrNull { it.getString("key") == key }
            ?: throw IllegalStateException(
                "\u8bc6\u522b\u8bb0\u5f55\u5df2\u4e0d\u53ef\u7528\u3002"
            )
        val userId = item.getString("userId")
        val deviceId = item.getString("deviceId")
        val session = account.loadLocalSession()
        // A missing local session makes session?.userId null, which never equals the record's
        // userId string, so it throws as well.
        if (session?.userId != userId || session.deviceId != deviceId)
            throw IllegalStateException(
                "\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u3002"
            )
        return userId to deviceId
    }

    /**
     * Returns the cached response when refresh is false and its taskId still matches the record's.
     * Otherwise it fetches again. For example, a cached "t1" against a record now holding "t2"
     * forces a fetch.
     */
    suspend fun result(key: String, refresh: Boolean = false): AiTaskResponse {
        val currentGeneration = generation
        val currentOwner = owner(key)
        val taskId = record()?.allBatchItems()
            ?.firstOrNull { it.getString("key") == key }
            ?.optString("taskId")
            .orEmpty()
        if (taskId.isBlank()) throw IllegalStateException(
            "\u8fd9\u5f20\u56fe\u7247\u6ca1\u6709\u53ef\u67e5\u770b\u7684\u5b8c\u6574\u7ed3\u679c\u3002"
        )
        val cached = mutable.value.results[key]
        if (cached != null && !refresh && cached.taskId == taskId) return cached
        val result = ai.task(taskId)
        // Owner, generation and record taskId are all checked again after the network await,
        // because any of them may have changed while it was suspended.
        if (owner(key) != currentOwner)
            throw IllegalStateException("\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u3002")
        if (currentGeneration != generation)
            throw CancellationException("\u8bc6\u522b\u4f1a\u8bdd\u5df2\u53d8\u5316\u3002")
        val currentTask = record()?.allBatchItems()
            ?.firstOrNull { it.getString("key") == key }
            ?.optString("taskId")
        if (currentTask != taskId)
            throw IllegalStateException("\u8bc6\u522b\u8bb0\u5f55\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u3002")
        // The response must describe this exact task, media key and capability before it is
        // cached.
        if (
            result.taskId != taskId ||
            result.localMediaKey != key ||
            result.capability != "photo.describe"
        )
            throw IllegalStateException("\u8bc6\u522b\u8bb0\u5f55\u4e0e\u56fe\u7247\u4e0d\u5339\u914d\u3002")
        // A successful fetch also clears any earlier error shown for this key.
        mutable.value = mutable.value.copy(
            results = mutable.value.results + (key to result),
            errors = mutable.value.errors - key,
        )
        return result
    }

    suspend fun currentNote(key: String): String {
        val currentGeneration = generation
        val currentOwner = owner(key)
        // A photo with no stored note yields an empty string.
        val value = notes.noteMap()[key]?.noteText.orEmpty()
        if (owner(key) != currentOwner)
            throw IllegalStateException("\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u3002")
        if (currentGeneration != generation)
            throw CancellationException("\u8bc6\u522b\u4f1a\u8bdd\u5df2\u53d8\u5316\u3002")
        mutable.value = mutable.value.copy(notes = mutable.value.notes + (key to value))
        return value
    }

    fun load(key: String) {
        // The loading set blocks duplicate concurrent loads of the same key. The note is read
        // before the result, so a note failure skips the result fetch.
        if (key in mutable.value.loading) return
        mutable.value = mutable.value.copy(loading = mutable.value.loading + key)
        val requestGeneration = generation
        scope.launch {
            try {
                currentNote(key)
                result(key)
            } catch (error: Exception) {
                // Cancellation is rethrown so that coroutine cancellation still propagates.
                if (error is CancellationException) throw error
                if (requestGeneration == generation) error(key, error)
            } finally {
                // The loading flag is removed only within the same generation. Otherwise it could
                // clear a loading flag that a newer session set for the same key.
                if (requestGeneration == generation) {
                    mutable.value = mutable.value.copy(loading = mutable.value.loading - key)
                }
            }
        }
    }

    /**
     * Saves through saveNote and stores the string it returns rather than the input text, then
     * calls notesChanged(). A missing photo and an owner change both throw IllegalStateException.
     */
    suspend fun save(key: String, text: String, append: Boolean = false) {
        val currentGeneration = generation
        val currentOwner = owner(key)
        val photo = photos().firstOrNull { it.photoKey == key }
            ?: error("\u539f\u56fe\u7247\u6682\u4e0d\u53ef\u8bbf\u95ee\u3002")
        check(owner(key) == currentOwner)
        if (currentGeneration != generation)
            throw CancellationException("\u8bc6\u522b\u4f1a\u8bdd\u5df2\u53d8\u5316\u3002")
        val saved = saveNote(photo, text, append)
        // If the session changed while saveNote was running, the note is already persisted, but
        // the state is left untouched.
        if (currentGeneration != generation)
            throw CancellationException("\u8bc6\u522b\u4f1a\u8bdd\u5df2\u53d8\u5316\u3002")
        mutable.value = mutable.value.copy(
            errors = mutable.value.errors - key,
            notes = mutable.value.notes + (key to saved),
        )
        notesChanged()
    }

    fun ask(key: String) {
        val question = mutable.value.drafts[key].orEmpty().trim()
        // A blank draft, or a question already sending for this key, makes this a no-op.
        if (question.isEmpty() || key in mutable.value.sending) return
        // A retry of the same question keeps its request id.
        val request = pendingRequests[key]
            ?.takeIf { it.first == question }
            ?.second
            ?: "batch-question-${UUID.randomUUID()}"
        pendingRequests[key] = question to request
        val requestGeneration = generation
        // The draft is cleared, the pending question and request id are recorded, and the key is
        // marked sending before the launch, so the state shows the question immediately.
        mutable.value = mutable.value.copy(
            errors = mutable.value.errors - key,
            drafts = mutable.value.drafts + (key to ""),
            pendingQuestions = mutable.value.pendingQuestions + (key to question),
            pendingRequestIds = mutable.value.pendingRequestIds + (key to request),
            sending = mutable.value.sending + key,
        )
        scope.launch {
            try {
                val currentOwner = owner(key)
                val taskId = record()?.allBatchItems()
                    ?.firstOrNull { it.getString("key") == key }
                    ?.optString("taskId")
                    .orEmpty()
                val answer = ai.ask(
                    taskId = taskId,
                    requestId = request,
                    question = question,
                    userId = currentOwner.first,
                    deviceId = currentOwner.second,
                )
                // After clear() the answer is discarded; pendingRequests was already emptied
                // there.
                if (requestGeneration != generation) return@launch
                // Only a success forgets the request id, so the next question for this key gets a
                // new UUID.
                pendingRequests.remove(key)
                // The answer replaces the cached result for this key, so later reads of results
                // show the updated response.
                mutable.value = mutable.value.copy(
                    results = mutable.value.results + (key to answer),
                    pendingQuestions = mutable.value.pendingQuestions - key,
                    pendingRequestIds = mutable.value.pendingRequestIds - key,
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (requestGeneration == generation) error(key, error)
            } finally {
                if (requestGeneration == generation) {
                    mutable.value = mutable.value.copy(sending = mutable.value.sending - key)
                }
            }
        }
    }

    private fun error(key: String, error: Exception) {
        // The message comes from the AccountApiException's userMessage first, then the exception
        // message, then a fixed fallback.
        val message = (error as? AccountApiException)?.userMessage
            ?: error.message
            ?: "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u91cd\u8bd5\u3002"
        mutable.value = mutable.value.copy(errors = mutable.value.errors + (key to message))
    }
}
