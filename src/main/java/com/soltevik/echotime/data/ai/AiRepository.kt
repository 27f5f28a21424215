/*
 * Wraps the AI service client with account-session handling, so callers never manage access tokens
 * themselves. The preprocessors turn a PhotoItem or VideoItem into prepared media. Those prepared
 * objects feed both the prepare-task calls and the upload calls, and the upload calls take an
 * AiUploadPlan as input. Every call that needs a token goes through authenticatedRequest. It loads
 * the stored session, refreshes it early when the rules call for it, and refreshes and retries
 * once after a refreshable auth error. Calls switch to Dispatchers.IO because the client and
 * session helpers are invoked synchronously inside non-suspending lambdas.
 */
package com.soltevik.echotime.data.ai

import android.content.Context
import com.soltevik.echotime.data.account.AccountApiClient
import com.soltevik.echotime.data.account.AccountApiErrorRules
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountSession
import com.soltevik.echotime.data.account.AccountSessionRefreshCoordinator
import com.soltevik.echotime.data.account.AccountSessionRefreshRules
import com.soltevik.echotime.data.account.AccountSessionStore
import com.soltevik.echotime.data.account.accountSessionChanged
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.AiPhotoRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every collaborator has a default built from the context, so a caller can pass its own client,
 * store or preprocessors instead.
 */
class AiRepository(
    context: Context,
    private val api: AiApiClient = AiApiClient(),
    private val accountApi: AccountApiClient = AccountApiClient(),
    private val sessionStore: AccountSessionStore = AccountSessionStore(context),
    private val imagePreprocessor: AiImagePreprocessor = AiImagePreprocessor(context),
    private val videoPreprocessor: AiVideoPreprocessor = AiVideoPreprocessor(context)
) {
    suspend fun settingsOptions(): AiSettingsOptions = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.settingsOptions(session.accessToken)
        }
    }

    suspend fun confirmConsent(
        consentVersion: Int,
        capabilityScope: List<String>,
        providerScope: List<String>,
        dataRegion: String
    ): AiConsentResponse = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.confirmConsent(
                accessToken = session.accessToken,
                consentVersion = consentVersion,
                capabilityScope = capabilityScope,
                providerScope = providerScope,
                dataRegion = dataRegion
            )
        }
    }

    /**
     * The capability chooses the target maximum dimension through AiPhotoRules. No dispatcher
     * switch happens here, so threading is left to the preprocessor.
     */
    suspend fun prepareImage(photo: PhotoItem, capability: String): AiPreparedImage =
        imagePreprocessor.prepare(photo, AiPhotoRules.imageTargetMaxDimension(capability))

    suspend fun prepareVideo(video: VideoItem, includeAudio: Boolean): AiPreparedVideo =
        videoPreprocessor.prepare(video, includeAudio)

    suspend fun prepareTask(
        capability: String,
        clientRequestId: String,
        image: AiPreparedImage,
        mode: String,
        locale: String,
        thinkingEnabled: Boolean
    ): AiPrepareTaskResponse = withContext(Dispatchers.IO) {
        // Image tasks always send allowFallback = false. They describe the media by its local key,
        // name, MIME type, byte size and pixel width and height.
        authenticatedRequest { session ->
            api.prepareTask(
                accessToken = session.accessToken,
                capability = capability,
                clientRequestId = clientRequestId,
                localMediaKey = image.localMediaKey,
                localMediaName = image.localMediaName,
                mimeType = image.mimeType,
                sizeBytes = image.sizeBytes,
                width = image.width,
                height = image.height,
                mode = mode,
                locale = locale,
                allowFallback = false,
                thinkingEnabled = thinkingEnabled
            )
        }
    }

    suspend fun prepareVideoTask(
        clientRequestId: String,
        video: AiPreparedVideo,
        modelOption: String,
        includeAudio: Boolean,
        locale: String
    ): AiPrepareTaskResponse = withContext(Dispatchers.IO) {
        // Video tasks use the fixed capability "video.describe", allow fallback, turn thinking off
        // and send no width, height or mode. When the prepared video has no audio object, all four
        // audio fields are sent as null, while includeAudio is still passed as given.
        authenticatedRequest { session ->
            api.prepareTask(
                accessToken = session.accessToken,
                capability = "video.describe",
                clientRequestId = clientRequestId,
                localMediaKey = video.localMediaKey,
                localMediaName = video.localMediaName,
                mimeType = video.mimeType,
                sizeBytes = video.sizeBytes,
                width = null,
                height = null,
                durationMillis = video.durationMillis,
                audioMimeType = video.audio?.mimeType,
                audioSizeBytes = video.audio?.sizeBytes,
                audioDurationMillis = video.audio?.durationMillis,
                audioStartOffsetMillis = video.audio?.startOffsetMillis,
                mode = null,
                modelOption = modelOption,
                includeAudio = includeAudio,
                locale = locale,
                allowFallback = true,
                thinkingEnabled = false
            )
        }
    }

    /**
     * Uploads go to the plan's URL with its form fields and no access token. They are therefore
     * not wrapped in authenticatedRequest and are never retried after a refresh. A null response
     * becomes an empty string.
     */
    suspend fun uploadImage(upload: AiUploadPlan, image: AiPreparedImage): String =
        withContext(Dispatchers.IO) {
            api.uploadOss(
                url = upload.url,
                formFields = upload.formFields,
                fileName = image.fileName,
                mimeType = image.mimeType,
                bytes = image.bytes
            ).orEmpty()
        }

    /**
     * Same as uploadImage, but it sends the prepared video file rather than an in-memory byte
     * array.
     */
    suspend fun uploadVideo(upload: AiUploadPlan, video: AiPreparedVideo): String =
        withContext(Dispatchers.IO) {
            api.uploadOssFile(
                url = upload.url,
                formFields = upload.formFields,
                fileName = video.fileName,
                mimeType = video.mimeType,
                file = video.file
            ).orEmpty()
        }

    /**
     * Audio uses the same file upload call with its own upload plan argument.
     */
    suspend fun uploadAudio(upload: AiUploadPlan, audio: AiPreparedAudio): String =
        withContext(Dispatchers.IO) {
            api.uploadOssFile(
                url = upload.url,
                formFields = upload.formFields,
                fileName = audio.fileName,
                mimeType = audio.mimeType,
                file = audio.file
            ).orEmpty()
        }

    /**
     * Completes a single upload with one etag and byte size and passes no parts argument.
     */
    suspend fun completeMedia(taskId: String, etag: String, sizeBytes: Long): AiTaskResponse =
        withContext(Dispatchers.IO) {
            authenticatedRequest { session ->
                api.completeMedia(
                    accessToken = session.accessToken,
                    taskId = taskId,
                    etag = etag,
                    sizeBytes = sizeBytes
                )
            }
        }

    /**
     * The multi-part variant sends etag and sizeBytes as null and lets the string-keyed part map
     * carry the completion details.
     */
    suspend fun completeMediaParts(
        taskId: String,
        parts: Map<String, AiMediaCompletePart>
    ): AiTaskResponse = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.completeMedia(
                accessToken = session.accessToken,
                taskId = taskId,
                etag = null,
                sizeBytes = null,
                parts = parts
            )
        }
    }

    /**
     * A null readTimeoutSeconds is passed through unchanged, leaving the timeout choice to the
     * client.
     */
    suspend fun executeTask(
        taskId: String,
        readTimeoutSeconds: Long? = null
    ): AiTaskResponse = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.executeTask(session.accessToken, taskId, readTimeoutSeconds)
        }
    }

    suspend fun task(taskId: String): AiTaskResponse = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.task(session.accessToken, taskId)
        }
    }

    /**
     * With the defaults, this asks for up to 50 tasks starting at offset 0.
     */
    suspend fun listTasks(
        mediaType: String,
        limit: Int = 50,
        offset: Int = 0
    ): AiTaskHistoryList = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.listTasks(session.accessToken, mediaType, limit, offset)
        }
    }

    /**
     * A follow-up question on a finished task. The answer is sent only for the account and device
     * that own the task.
     */
    suspend fun ask(
        taskId: String,
        requestId: String,
        question: String,
        userId: String,
        deviceId: String
    ): AiTaskResponse = withContext(Dispatchers.IO) {
        // The identity check sits inside the lambda, so it runs on the first attempt and again
        // with the refreshed session. If a refresh yields another user or device, the question is
        // stopped before it is sent.
        authenticatedRequest { session ->
            if (session.userId != userId || session.deviceId != deviceId) throw accountSessionChanged()
            api.ask(session.accessToken, taskId, requestId, question)
        }
    }

    suspend fun deleteTask(taskId: String): AiTaskResponse = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.deleteTask(session.accessToken, taskId)
        }
    }

    /**
     * Returns the stored session, refreshing it first when AccountSessionRefreshRules says it is
     * due at the current time. With no stored session it throws a 401 "unauthorized"
     * AccountApiException carrying the login-required message.
     */
    private fun authenticatedSession(): AccountSession {
        val current = sessionStore.load()
            ?: throw AccountApiException("请先登录后使用 AI 功能。", 401, "unauthorized")
        val now = System.currentTimeMillis()
        if (!AccountSessionRefreshRules.shouldRefresh(current, now)) {
            return current
        }
        return refreshAuthenticatedSession(current)
    }

    // Runs the action once; on an auth error that allows it, refreshes the session and retries once.
    private fun <T> authenticatedRequest(action: (AccountSession) -> T): T {
        // The session is resolved before the action runs. A missing session or a failed early
        // refresh therefore throws here without any AI request being made.
        val session = authenticatedSession()
        return try {
            action(session)
        } catch (error: AccountApiException) {
            // Errors that do not call for a token refresh are rethrown at once. Before that, the
            // local session is cleared if the error rules ask for it.
            if (!AccountApiErrorRules.shouldAttemptTokenRefresh(error)) {
                if (AccountApiErrorRules.shouldClearLocalSession(error)) clearLocalSession()
                throw error
            }
            // The refresh is requested against the session that failed, not a freshly loaded one.
            // A failure inside the refresh propagates without the clear-on-error check below.
            val refreshed = refreshAuthenticatedSession(session)
            try {
                // Only one retry is made. Any AccountApiException from the second attempt is
                // rethrown after the same clear-session rule is applied. Exceptions of other types
                // pass through both attempts untouched.
                action(refreshed)
            } catch (refreshError: AccountApiException) {
                if (AccountApiErrorRules.shouldClearLocalSession(refreshError)) clearLocalSession()
                throw refreshError
            }
        }
    }

    /**
     * Clearing goes through the refresh coordinator rather than calling sessionStore.clear
     * directly, so the same coordinator handles both clears and refreshes.
     */
    private fun clearLocalSession() {
        AccountSessionRefreshCoordinator.clear(sessionStore::clear)
    }

    /**
     * Hands the coordinator the session the caller last used, the login-required message, the
     * store's load, save and clear functions and the account refresh call. The coordinator can
     * then reload, refresh, persist or clear the stored session itself.
     */
    private fun refreshAuthenticatedSession(session: AccountSession): AccountSession =
        AccountSessionRefreshCoordinator.refresh(
            requestedSession = session,
            missingSessionMessage = "请先登录后使用 AI 功能。",
            loadCurrentSession = sessionStore::load,
            refreshSession = accountApi::refresh,
            saveSession = sessionStore::save,
            clearSession = sessionStore::clear
        )
}
