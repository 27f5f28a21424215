/*
 * Converts a ServiceOperationRecovery, with its optional nested AiPrepareRecoveryInput, to and
 * from a flat JSON string using org.json. encode writes every field and stores absent optional
 * values as explicit JSON null through putNullable. It nests the prepare input under one key, and
 * only when that input exists. decode reads the same literal key names back and treats JSON null
 * and missing keys alike through the opt...OrNull helpers. Any parse failure gives a null result
 * instead of an exception, so the key strings in both directions must stay identical.
 */
package com.soltevik.echotime.data.servicebilling

import org.json.JSONObject

object ServiceOperationRecoveryJson {
    /**
     * Required strings, counters and flags are written with put. Nullable ones go through
     * putNullable, so the key is still present with a JSON null value, which decode reads back as
     * null.
     */
    fun encode(value: ServiceOperationRecovery): String =
        JSONObject()
            .put("userId", value.userId)
            .put("clientRequestId", value.clientRequestId)
            .put("quoteId", value.quoteId)
            .put("capabilityCode", value.capabilityCode)
            .putNullable("operationId", value.operationId)
            .putNullable("taskId", value.taskId)
            .putNullable("uploadPlanExpiresAt", value.uploadPlanExpiresAt)
            .putNullable("reservationExpiresAt", value.reservationExpiresAt)
            .put("abandoned", value.abandoned)
            .putNullable("localMediaKey", value.localMediaKey)
            .putNullable("quoteExpiresAt", value.quoteExpiresAt)
            .put("lookupNotFoundCount", value.lookupNotFoundCount)
            .putNullable("firstLookupNotFoundAt", value.firstLookupNotFoundAt)
            .putNullable("lastLookupNotFoundAt", value.lastLookupNotFoundAt)
            .put("serverDiscovered", value.serverDiscovered)
            .put("updatedAt", value.updatedAt)
            .apply {
                // When aiPrepareInput is null the key is left out entirely rather than set to JSON
                // null; decode's optJSONObject returns null in both cases.
                value.aiPrepareInput?.let { input ->
                    put(
                        "aiPrepareInput",
                        JSONObject()
                            .put("clientRequestId", input.clientRequestId)
                            .put("operationId", input.operationId)
                            .putNullable("localMediaKey", input.localMediaKey)
                            .putNullable("localMediaName", input.localMediaName)
                            .put("mimeType", input.mimeType)
                            .put("sizeBytes", input.sizeBytes)
                            .putNullable("width", input.width)
                            .putNullable("height", input.height)
                            .putNullable("durationMillis", input.durationMillis)
                            .putNullable("audioMimeType", input.audioMimeType)
                            .putNullable("audioSizeBytes", input.audioSizeBytes)
                            .putNullable("audioDurationMillis", input.audioDurationMillis)
                            .putNullable("audioStartOffsetMillis", input.audioStartOffsetMillis)
                            .putNullable("mode", input.mode)
                            .putNullable("modelOption", input.modelOption)
                            .putNullable("includeAudio", input.includeAudio)
                            .put("locale", input.locale)
                            .put("allowFallback", input.allowFallback)
                            .put("thinkingEnabled", input.thinkingEnabled),
                    )
                }
            }
            .toString()

    /**
     * Returns null when the text is not valid JSON, or when userId, clientRequestId, quoteId or
     * capabilityCode is missing or null, because getString throws and runCatching swallows the
     * exception. A present but incomplete aiPrepareInput object also makes parseInput throw, which
     * discards the whole record and not just the input.
     */
    fun decode(json: String): ServiceOperationRecovery? =
        runCatching {
            val root = JSONObject(json)
            val input = root.optJSONObject("aiPrepareInput")?.parseInput()
            // Missing values fall back to defaults: updatedAt becomes 0 and the flags become
            // false. A negative lookupNotFoundCount such as -3 is raised to 0. A missing or blank
            // top-level localMediaKey is taken from the nested input, so a record whose input
            // carries "m1" decodes with localMediaKey "m1".
            ServiceOperationRecovery(
                userId = root.getString("userId"),
                clientRequestId = root.getString("clientRequestId"),
                quoteId = root.getString("quoteId"),
                capabilityCode = root.getString("capabilityCode"),
                operationId = root.optStringOrNull("operationId"),
                taskId = root.optStringOrNull("taskId"),
                aiPrepareInput = input,
                uploadPlanExpiresAt = root.optLongOrNull("uploadPlanExpiresAt"),
                reservationExpiresAt = root.optLongOrNull("reservationExpiresAt"),
                updatedAt = root.optLong("updatedAt", 0L),
                abandoned = root.optBoolean("abandoned", false),
                localMediaKey =
                    root.optStringOrNull("localMediaKey")
                        ?: input?.localMediaKey,
                quoteExpiresAt = root.optLongOrNull("quoteExpiresAt"),
                lookupNotFoundCount = root.optInt("lookupNotFoundCount", 0).coerceAtLeast(0),
                firstLookupNotFoundAt = root.optLongOrNull("firstLookupNotFoundAt"),
                lastLookupNotFoundAt = root.optLongOrNull("lastLookupNotFoundAt"),
                serverDiscovered = root.optBoolean("serverDiscovered", false),
            )
        }.getOrNull()

    /**
     * Throws when clientRequestId, operationId, mimeType, sizeBytes or locale is missing, and the
     * caller's runCatching turns that into a null record. The two trailing booleans default to
     * false. includeAudio stays null when absent, so a missing value remains distinct from false.
     */
    private fun JSONObject.parseInput(): AiPrepareRecoveryInput =
        AiPrepareRecoveryInput(
            clientRequestId = getString("clientRequestId"),
            operationId = getString("operationId"),
            localMediaKey = optStringOrNull("localMediaKey"),
            localMediaName = optStringOrNull("localMediaName"),
            mimeType = getString("mimeType"),
            sizeBytes = getLong("sizeBytes"),
            width = optIntOrNull("width"),
            height = optIntOrNull("height"),
            durationMillis = optLongOrNull("durationMillis"),
            audioMimeType = optStringOrNull("audioMimeType"),
            audioSizeBytes = optLongOrNull("audioSizeBytes"),
            audioDurationMillis = optLongOrNull("audioDurationMillis"),
            audioStartOffsetMillis = optLongOrNull("audioStartOffsetMillis"),
            mode = optStringOrNull("mode"),
            modelOption = optStringOrNull("modelOption"),
            includeAudio = optBooleanOrNull("includeAudio"),
            locale = getString("locale"),
            allowFallback = optBoolean("allowFallback", false),
            thinkingEnabled = optBoolean("thinkingEnabled", false),
        )
}
