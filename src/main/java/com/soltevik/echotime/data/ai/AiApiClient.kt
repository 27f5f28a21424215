/*
 * Wraps an HTTP JSON API for AI settings, consent and tasks. Each public call builds a path and an
 * optional JSON body through AiApiJson, sends it through the private request helper with a bearer
 * token, and parses the returned text with AiApiJson. request checks the full URL against
 * AccountServerRules before sending. It turns non-2xx replies into AccountApiException carrying
 * the status and the parsed error code, and wraps every other failure in the same exception type.
 * The two upload methods skip request: they post multipart form data straight to a caller-given
 * URL with no bearer header, and return the trimmed ETag.
 */
package com.soltevik.echotime.data.ai

import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountApiJson
import com.soltevik.echotime.domain.rules.AccountServerRules
import com.soltevik.echotime.domain.rules.AiPhotoRules
import com.soltevik.echotime.domain.rules.AiUploadRules
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.io.use

/**
 * Defaults to DefaultAiOkHttpClient, which has redirects turned off, so a 3xx reply counts as
 * unsuccessful and is raised as an error by request.
 */
class AiApiClient(
    private val baseUrl: String = "https://api.app-server.example",
    private val client: OkHttpClient = DefaultAiOkHttpClient
) {
    fun settingsOptions(accessToken: String): AiSettingsOptions = AiApiJson.parseSettingsOptions(
        request("GET", "/api/v1/ai/settings/options", accessToken = accessToken)
    )

    fun confirmConsent(
        accessToken: String,
        consentVersion: Int,
        capabilityScope: List<String>,
        providerScope: List<String>,
        dataRegion: String
    ): AiConsentResponse = AiApiJson.parseConsentResponse(
        request(
            "POST",
            "/api/v1/ai/consents",
            AiApiJson.consentBody(consentVersion, capabilityScope, providerScope, dataRegion),
            accessToken
        )
    )

    /**
     * The thinking flag in the body is not the caller's value as given: it first passes through
     * AiPhotoRules.thinkingEnabledForCapability together with the capability. Nullable arguments
     * are handed to prepareTaskBody unchanged.
     */
    fun prepareTask(
        accessToken: String,
        capability: String,
        clientRequestId: String,
        localMediaKey: String? = null,
        localMediaName: String? = null,
        mimeType: String,
        sizeBytes: Long,
        width: Int?,
        height: Int?,
        durationMillis: Long? = null,
        audioMimeType: String? = null,
        audioSizeBytes: Long? = null,
        audioDurationMillis: Long? = null,
        audioStartOffsetMillis: Long? = null,
        mode: String?,
        modelOption: String? = null,
        includeAudio: Boolean? = null,
        locale: String?,
        allowFallback: Boolean,
        thinkingEnabled: Boolean
    ): AiPrepareTaskResponse = AiApiJson.parsePrepareTaskResponse(
        request(
            method = "POST",
            path = "/api/v1/ai/tasks/prepare",
            body = AiApiJson.prepareTaskBody(
                capability = capability,
                clientRequestId = clientRequestId,
                localMediaKey = localMediaKey,
                localMediaName = localMediaName,
                mimeType = mimeType,
                sizeBytes = sizeBytes,
                width = width,
                height = height,
                durationMillis = durationMillis,
                audioMimeType = audioMimeType,
                audioSizeBytes = audioSizeBytes,
                audioDurationMillis = audioDurationMillis,
                audioStartOffsetMillis = audioStartOffsetMillis,
                mode = mode,
                modelOption = modelOption,
                includeAudio = includeAudio,
                locale = locale,
                allowFallback = allowFallback,
                thinkingEnabled = AiPhotoRules.thinkingEnabledForCapability(capability, thinkingEnabled)
            ),
            accessToken = accessToken
        )
    )

    /**
     * The task id is URL-encoded into a single path segment, and parts defaults to an empty map
     * when no per-part data is given.
     */
    fun completeMedia(
        accessToken: String,
        taskId: String,
        etag: String?,
        sizeBytes: Long?,
        sha256: String? = null,
        parts: Map<String, AiMediaCompletePart> = emptyMap()
    ): AiTaskResponse = AiApiJson.parseTaskResponse(
        request(
            method = "POST",
            path = "/api/v1/ai/tasks/${taskId.pathEncode()}/media/complete",
            body = AiApiJson.mediaCompleteBody(etag, sizeBytes, sha256, parts),
            accessToken = accessToken
        )
    )

    /**
     * A non-null readTimeoutSeconds overrides the read timeout for this one call only. A null
     * value keeps the client's own read timeout.
     */
    fun executeTask(accessToken: String, taskId: String, readTimeoutSeconds: Long? = null): AiTaskResponse = AiApiJson.parseTaskResponse(
        request(
            method = "POST",
            path = "/api/v1/ai/tasks/${taskId.pathEncode()}/execute",
            accessToken = accessToken,
            readTimeoutSeconds = readTimeoutSeconds
        )
    )

    fun task(accessToken: String, taskId: String): AiTaskResponse = AiApiJson.parseTaskResponse(
        request("GET", "/api/v1/ai/tasks/${taskId.pathEncode()}", accessToken = accessToken)
    )

    /**
     * Builds the query from bounded values. For example, mediaType " photo ", limit 500 and offset
     * -3 give "mediaType=photo&limit=100&offset=0". A null or blank mediaType is left out
     * entirely.
     */
    fun listTasks(accessToken: String, mediaType: String? = null, limit: Int = 50, offset: Int = 0): AiTaskHistoryList {
        val query = buildList {
            mediaType?.trim()?.takeIf(String::isNotEmpty)?.let { value -> add("mediaType=${value.pathEncode()}") }
            add("limit=${limit.coerceIn(1, 100)}")
            add("offset=${offset.coerceAtLeast(0)}")
        }.joinToString("&")
        return AiApiJson.parseTaskHistoryList(
            request("GET", "/api/v1/ai/tasks?$query", accessToken = accessToken)
        )
    }

    /**
     * requestId travels in the JSON body next to the question, not in the path.
     */
    fun ask(accessToken: String, taskId: String, requestId: String, question: String): AiTaskResponse = AiApiJson.parseTaskResponse(
        request(
            method = "POST",
            path = "/api/v1/ai/tasks/${taskId.pathEncode()}/questions",
            body = AiApiJson.questionBody(requestId, question),
            accessToken = accessToken
        )
    )

    /**
     * Even a delete is parsed as a task response, so the server is expected to return the task's
     * JSON.
     */
    fun deleteTask(accessToken: String, taskId: String): AiTaskResponse = AiApiJson.parseTaskResponse(
        request("DELETE", "/api/v1/ai/tasks/${taskId.pathEncode()}", accessToken = accessToken)
    )

    /**
     * Both checks throw before any body is built or any network call is made. The form fields are
     * added in the map's iteration order, and the file part always comes after them. Returns the
     * trimmed ETag header, or null when the reply has no ETag.
     */
    fun uploadOss(
        url: String,
        formFields: Map<String, String>,
        fileName: String,
        mimeType: String,
        bytes: ByteArray
    ): String? {
        if (!AiUploadRules.isAllowedUploadUrl(url)) throw AccountApiException("AI 上传地址异常。")
        if (AiUploadRules.missingRequiredFormFields(formFields).isNotEmpty()) throw AccountApiException("AI 上传参数缺失。")
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            formFields.forEach { (key, value) -> addFormDataPart(key, value) }
            addFormDataPart(
                "file",
                fileName,
                bytes.toRequestBody(mimeType.toMediaType())
            )
        }.build()
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()
        try {
            // use closes the response even when the status check throws.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw AccountApiException("AI 媒体上传失败。", statusCode = response.code)
                return response.header("ETag")?.trim()
            }
        } catch (error: AccountApiException) {
            throw error
        } catch (error: Throwable) {
            throw AccountApiException("AI 媒体上传失败，请检查网络后重试。", cause = error)
        }
    }

    /**
     * Works the same way as uploadOss, but the file part is read from the File through
     * asRequestBody rather than from a byte array already held in memory.
     */
    fun uploadOssFile(
        url: String,
        formFields: Map<String, String>,
        fileName: String,
        mimeType: String,
        file: File
    ): String? {
        if (!AiUploadRules.isAllowedUploadUrl(url)) throw AccountApiException("AI 上传地址异常。")
        if (AiUploadRules.missingRequiredFormFields(formFields).isNotEmpty()) throw AccountApiException("AI 上传参数缺失。")
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            formFields.forEach { (key, value) -> addFormDataPart(key, value) }
            addFormDataPart(
                "file",
                fileName,
                file.asRequestBody(mimeType.toMediaType())
            )
        }.build()
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw AccountApiException("AI 媒体上传失败。", statusCode = response.code)
                return response.header("ETag")?.trim()
            }
        } catch (error: AccountApiException) {
            throw error
        } catch (error: Throwable) {
            throw AccountApiException("AI 媒体上传失败，请检查网络后重试。", cause = error)
        }
    }

    private fun request(
        method: String,
        path: String,
        body: String? = null,
        accessToken: String,
        readTimeoutSeconds: Long? = null
    ): String {
        // The path may already carry a query string, as listTasks builds, so the allow-list check
        // below covers the whole URL.
        val url = "$baseUrl$path"
        // This runs outside the try block, so a rejected URL is never sent and this exception is
        // not wrapped again.
        if (!AccountServerRules.isAllowedApiUrl(url)) throw AccountApiException("")
        return try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $accessToken")
                .applyJsonMethod(method, body)
                .build()
            // newBuilder derives a client that shares the base client's settings. The timeout is
            // raised to at least one second, so 0 or -5 becomes 1.
            val requestClient = readTimeoutSeconds?.let { seconds ->
                client.newBuilder()
                    .readTimeout(seconds.coerceAtLeast(1L), TimeUnit.SECONDS)
                    .build()
            } ?: client
            requestClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val error = AccountApiJson.parseError(text)
                    // The message and code come from the server's error JSON, while the HTTP
                    // status comes from the response itself.
                    throw AccountApiException(error.message, statusCode = response.code, errorCode = error.code)
                }
                text
            }
        } catch (error: AccountApiException) {
            throw error
        } catch (error: Throwable) {
            throw AccountApiException("", cause = error)
        }
    }
}
