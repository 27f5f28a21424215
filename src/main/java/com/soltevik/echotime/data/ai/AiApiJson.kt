/*
 * Converts between the AI service's JSON payloads and the app's Kotlin models using org.json. The
 * builders trim their string inputs and return a serialized request body. The parsers take a
 * response string and build model objects. Each field is read either with a strict get* call,
 * which throws JSONException when the key is absent, or with a lenient opt* call that falls back
 * to a default, so that choice decides whether a missing value fails the whole parse. The object
 * holds no state, so its functions can be called in any order.
 */
package com.soltevik.echotime.data.ai

import org.json.JSONArray
import org.json.JSONObject

internal object AiApiJson {
    /**
     * Only the "consent" object is read with getJSONObject, so an otherwise empty root still needs
     * it to parse. A blank or absent retentionMode becomes "manual". Inside consent, "required"
     * defaults to true and "confirmed" to false, so a sparse reply reads as consent needed but not
     * given. audioOptions stays null when that object is missing rather than being filled with
     * false flags.
     */
    fun parseSettingsOptions(json: String): AiSettingsOptions {
        val root = JSONObject(json)
        return AiSettingsOptions(
            enabled = root.optBoolean("enabled", false),
            retentionMode = root.optString("retentionMode").ifBlank { "manual" },
            capabilities = root.optJSONArray("capabilities").toObjectList { item ->
                AiCapabilityOption(
                    capability = item.optString("capability").trim(),
                    displayName = item.optString("displayName").trim(),
                    enabled = item.optBoolean("enabled", false),
                    provider = item.optString("provider").trim(),
                    modelOptions = item.optJSONArray("modelOptions").toObjectList { option ->
                        AiModelOption(
                            id = option.optString("id").trim(),
                            displayName = option.optString("displayName").trim(),
                            default = option.optBoolean("default", false)
                        )
                    },
                    audioOptions = item.optJSONObject("audioOptions")?.let { audio ->
                        AiAudioOptions(
                            supported = audio.optBoolean("supported", false),
                            defaultEnabled = audio.optBoolean("defaultEnabled", false)
                        )
                    }
                )
            },
            consent = root.getJSONObject("consent").let { consent ->
                AiConsentStatus(
                    required = consent.optBoolean("required", true),
                    confirmed = consent.optBoolean("confirmed", false),
                    consentVersion = consent.optInt("consentVersion", 0),
                    dataRegion = consent.optString("dataRegion").trim(),
                    notice = consent.optString("notice").trim()
                )
            }
        )
    }

    /**
     * "confirmed" is always written as true, and no parameter can set it to false. Only dataRegion
     * is trimmed. The scope lists are copied into JSONArrays as given, including any blank
     * entries.
     */
    fun consentBody(
        consentVersion: Int,
        capabilityScope: List<String>,
        providerScope: List<String>,
        dataRegion: String
    ): String {
        return JSONObject()
            .put("consentVersion", consentVersion)
            .put("capabilityScope", JSONArray(capabilityScope))
            .put("providerScope", JSONArray(providerScope))
            .put("dataRegion", dataRegion.trim())
            .put("confirmed", true)
            .toString()
    }

    /**
     * All three fields are read with get*, so a reply missing any of them throws JSONException and
     * no partial response is returned.
     */
    fun parseConsentResponse(json: String): AiConsentResponse {
        val root = JSONObject(json)
        return AiConsentResponse(
            consentId = root.getString("consentId"),
            consentVersion = root.getInt("consentVersion"),
            confirmedAt = root.getLong("confirmedAt")
        )
    }

    /**
     * Required strings are trimmed but sent even when blank. Optional strings are trimmed and then
     * turned into null when blank, so mode "  " becomes null and locale " en " becomes "en".
     * Numbers and includeAudio get no such step, so a 0 reaches putNullable as 0. allowFallback
     * and thinkingEnabled are always written.
     */
    fun prepareTaskBody(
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
    ): String {
        return JSONObject()
            .put("capability", capability.trim())
            .put("clientRequestId", clientRequestId.trim())
            .putNullable("localMediaKey", localMediaKey?.trim()?.ifBlank { null })
            .putNullable("localMediaName", localMediaName?.trim()?.ifBlank { null })
            .put("mimeType", mimeType.trim())
            .put("sizeBytes", sizeBytes)
            .putNullable("width", width)
            .putNullable("height", height)
            .putNullable("durationMillis", durationMillis)
            .putNullable("audioMimeType", audioMimeType?.trim()?.ifBlank { null })
            .putNullable("audioSizeBytes", audioSizeBytes)
            .putNullable("audioDurationMillis", audioDurationMillis)
            .putNullable("audioStartOffsetMillis", audioStartOffsetMillis)
            .putNullable("mode", mode?.trim()?.ifBlank { null })
            .putNullable("modelOption", modelOption?.trim()?.ifBlank { null })
            .putNullable("includeAudio", includeAudio)
            .putNullable("locale", locale?.trim()?.ifBlank { null })
            .put("allowFallback", allowFallback)
            .put("thinkingEnabled", thinkingEnabled)
            .toString()
    }

    /**
     * "upload" is a required single plan, while "uploads" is an optional map. A reply that has
     * uploads but lacks upload still throws.
     */
    fun parsePrepareTaskResponse(json: String): AiPrepareTaskResponse {
        val root = JSONObject(json)
        return AiPrepareTaskResponse(
            taskId = root.getString("taskId"),
            status = root.getString("status"),
            capability = root.getString("capability"),
            uploadMode = root.getString("uploadMode"),
            transportMode = root.getString("transportMode"),
            upload = root.getJSONObject("upload").parseUploadPlan(),
            uploads = root.optJSONObject("uploads").toUploadPlanMap(),
            operationId = root.optStringOrNull("operationId")
        )
    }

    /**
     * Unlike the other builders, neither value is trimmed or checked for blanks, so both are sent
     * exactly as passed.
     */
    fun questionBody(requestId: String, question: String): String {
        return JSONObject()
            .put("requestId", requestId)
            .put("question", question)
            .toString()
    }

    /**
     * The top-level fields use the same trim and blank-to-null step as prepareTaskBody. With the
     * default empty map, the body has no "parts" key at all.
     */
    fun mediaCompleteBody(
        etag: String? = null,
        sizeBytes: Long? = null,
        sha256: String? = null,
        parts: Map<String, AiMediaCompletePart> = emptyMap()
    ): String {
        val body = JSONObject()
            .putNullable("etag", etag?.trim()?.ifBlank { null })
            .putNullable("sizeBytes", sizeBytes)
            .putNullable("sha256", sha256?.trim()?.ifBlank { null })
        // Each map key becomes a key under "parts" unchanged. Its value is an object built from
        // that part's etag, sizeBytes and sha256, cleaned the same way as the top-level fields.
        if (parts.isNotEmpty()) {
            body.put(
                "parts",
                JSONObject().also { result ->
                    parts.forEach { (contentType, part) ->
                        result.put(
                            contentType,
                            JSONObject()
                                .putNullable("etag", part.etag?.trim()?.ifBlank { null })
                                .putNullable("sizeBytes", part.sizeBytes)
                                .putNullable("sha256", part.sha256?.trim()?.ifBlank { null })
                        )
                    }
                }
            )
        }
        return body.toString()
    }

    /**
     * Reads the same fields as parseTaskResponseObject, which parseTaskHistoryList uses for each
     * element, so a field added to one mapping needs adding to the other. Only taskId, status and
     * capability are required. In each question, clientRequestId and question fall back to empty
     * strings, while answer may be null.
     */
    fun parseTaskResponse(json: String): AiTaskResponse {
        val root = JSONObject(json)
        return AiTaskResponse(
            taskId = root.getString("taskId"),
            status = root.getString("status"),
            capability = root.getString("capability"),
            result = root.optJSONObject("result")?.parseResult(),
            errorCode = root.optStringOrNull("errorCode"),
            providerErrorCode = root.optStringOrNull("providerErrorCode"),
            userStatus = root.optStringOrNull("userStatus"),
            mediaType = root.optStringOrNull("mediaType"),
            serviceLabel = root.optStringOrNull("serviceLabel"),
            modeLabel = root.optStringOrNull("modeLabel"),
            summary = root.optStringOrNull("summary"),
            failureMessage = root.optStringOrNull("failureMessage"),
            localMediaKey = root.optStringOrNull("localMediaKey"),
            localMediaName = root.optStringOrNull("localMediaName"),
            createdAt = root.optLongOrNull("createdAt"),
            completedAt = root.optLongOrNull("completedAt"),
            operationId = root.optStringOrNull("operationId"),
            questions = root.optJSONArray("questions").toObjectList { item ->
                AiTaskQuestion(
                    clientRequestId = item.optString("clientRequestId"),
                    question = item.optString("question"),
                    answer = item.optStringOrNull("answer")
                )
            }
        )
    }

    /**
     * The paging counters default to 0 when absent, so a reply without them reports total 0 even
     * when items are present. Each item is parsed with the strict task mapping, so one item
     * lacking taskId, status or capability makes the whole list fail.
     */
    fun parseTaskHistoryList(json: String): AiTaskHistoryList {
        val root = JSONObject(json)
        return AiTaskHistoryList(
            items = root.optJSONArray("items").toObjectList { item -> item.parseTaskResponseObject() },
            total = root.optInt("total", 0),
            limit = root.optInt("limit", 0),
            offset = root.optInt("offset", 0)
        )
    }

    /**
     * The receiver form lets the history parser map array elements that are already JSONObjects
     * instead of strings.
     */
    private fun JSONObject.parseTaskResponseObject(): AiTaskResponse {
        return AiTaskResponse(
            taskId = getString("taskId"),
            status = getString("status"),
            capability = getString("capability"),
            result = optJSONObject("result")?.parseResult(),
            errorCode = optStringOrNull("errorCode"),
            providerErrorCode = optStringOrNull("providerErrorCode"),
            userStatus = optStringOrNull("userStatus"),
            mediaType = optStringOrNull("mediaType"),
            serviceLabel = optStringOrNull("serviceLabel"),
            modeLabel = optStringOrNull("modeLabel"),
            summary = optStringOrNull("summary"),
            failureMessage = optStringOrNull("failureMessage"),
            localMediaKey = optStringOrNull("localMediaKey"),
            localMediaName = optStringOrNull("localMediaName"),
            createdAt = optLongOrNull("createdAt"),
            completedAt = optLongOrNull("completedAt"),
            operationId = optStringOrNull("operationId"),
            questions = optJSONArray("questions").toObjectList { item ->
                AiTaskQuestion(
                    clientRequestId = item.optString("clientRequestId"),
                    question = item.optString("question"),
                    answer = item.optStringOrNull("answer")
                )
            }
        )
    }

    /**
     * Only "type" is required. A result lacking it throws, and that also fails the enclosing task
     * parse. fallbackUsed reads as false when absent. Blocks and timeline entries go through their
     * own strict or lenient element parsers.
     */
    private fun JSONObject.parseResult(): AiResult {
        return AiResult(
            type = getString("type"),
            provider = optStringOrNull("provider"),
            model = optStringOrNull("model"),
            requestedProvider = optStringOrNull("requestedProvider"),
            actualProvider = optStringOrNull("actualProvider"),
            fallbackUsed = optBoolean("fallbackUsed", false),
            promptVersion = optIntOrNull("promptVersion"),
            description = optStringOrNull("description"),
            shortDescription = optStringOrNull("shortDescription"),
            details = optStringOrNull("details"),
            visibleText = optStringOrNull("visibleText"),
            visualDescription = optStringOrNull("visualDescription"),
            audioDescription = optStringOrNull("audioDescription"),
            dialogueSummary = optStringOrNull("dialogueSummary"),
            noteDraft = optStringOrNull("noteDraft"),
            text = optStringOrNull("text"),
            blocks = optJSONArray("blocks").toObjectList { it.parseOcrBlock() },
            timeline = optJSONArray("timeline").toObjectList { it.parseVideoTimelineItem() },
            warnings = optJSONArray("warnings").toStringList(),
            createdAt = optLongOrNull("createdAt")
        )
    }

    /**
     * Absent startMs or endMs become 0, so an entry with no timing spans 0 to 0. approximate
     * defaults to true, so timing counts as approximate unless the server sends false. The text
     * fields fall back to empty strings, while visual, speech and audio may be null.
     */
    private fun JSONObject.parseVideoTimelineItem(): AiVideoTimelineItem {
        return AiVideoTimelineItem(
            startMs = optLong("startMs", 0),
            endMs = optLong("endMs", 0),
            startText = optString("startText").trim(),
            endText = optString("endText").trim(),
            text = optString("text").trim(),
            visual = optStringOrNull("visual"),
            speech = optStringOrNull("speech"),
            audio = optStringOrNull("audio"),
            approximate = optBoolean("approximate", true)
        )
    }

    /**
     * "text" is required, so one block without it aborts the whole result. Missing coordinates
     * become 0.0, so a point {"x":0.5} becomes (0.5, 0.0).
     */
    private fun JSONObject.parseOcrBlock(): AiOcrBlock {
        return AiOcrBlock(
            text = getString("text"),
            confidence = optDoubleOrNull("confidence"),
            box = optJSONArray("box").toObjectList { point ->
                AiOcrPoint(
                    x = point.optDouble("x", 0.0),
                    y = point.optDouble("y", 0.0)
                )
            }
        )
    }

    /**
     * All four fields are required. formFields must be present as an object, even if it is empty,
     * and it is converted to a string map.
     */
    private fun JSONObject.parseUploadPlan(): AiUploadPlan {
        return AiUploadPlan(
            url = getString("url"),
            objectKey = getString("objectKey"),
            expiresAt = getLong("expiresAt"),
            formFields = getJSONObject("formFields").toStringMap()
        )
    }

    // A missing "uploads" object gives an empty map; each present plan is parsed strictly.
    private fun JSONObject?.toUploadPlanMap(): Map<String, AiUploadPlan> {
        if (this == null) return emptyMap()
        // Map keys are copied from the JSON keys unchanged, and entries are added in the order
        // keys() returns them. A key whose value is not an object throws, and that fails the
        // prepare-task parse.
        return keys().asSequence().associateWith { key -> getJSONObject(key).parseUploadPlan() }
    }
}
