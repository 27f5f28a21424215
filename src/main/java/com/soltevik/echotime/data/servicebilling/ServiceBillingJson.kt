/*
 * Converts service billing data between Kotlin models and JSON: capability lists, quote requests
 * and quotes, operation requests, and single or paged operations. Request builders trim the
 * identifiers and write optional fields only when they are non-null. Each public parser runs
 * inside decodeResponse, so a JSONException from a missing key or a wrong type becomes an
 * AccountApiException with code invalid_response. A quote's quoteId is what operationBody later
 * sends to start an operation.
 */
package com.soltevik.echotime.data.servicebilling

import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.billing.BillingBenefitPeriod
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONArray

object ServiceBillingJson {
    /**
     * Every field except unavailableReason is read with a get call. One item missing a required
     * key therefore fails the whole list rather than being skipped.
     */
    fun parseCapabilities(json: String): ServiceCapabilityList = decodeResponse {
        val root = JSONObject(json)
        val array = root.getJSONArray("items")
        val items = array.toObjectList { item ->
            ServiceCapability(
                code = item.getString("code"),
                displayName = item.getString("displayName"),
                capabilityFamily = item.getString("capabilityFamily"),
                chargeMode = item.getString("chargeMode"),
                modes = item.getJSONArray("modes").toStringList(),
                available = item.getBoolean("available"),
                runtimeMode = item.getString("runtimeMode"),
                unavailableReason = item.optStringOrNull("unavailableReason"),
            )
        }
        ServiceCapabilityList(items)
    }

    /**
     * Null optional fields are left out, not written as null. For example, mode null and
     * durationMillis 5000 produce only clientRequestId, capabilityCode and durationMillis=5000.
     */
    fun quoteBody(request: ServiceQuoteRequest): String = JSONObject()
        .put("clientRequestId", request.clientRequestId.trim())
        .put("capabilityCode", request.capabilityCode.trim())
        .apply {
            request.mode?.let { put("mode", it) }
            request.durationMillis?.let { put("durationMillis", it) }
            request.sizeBytes?.let { put("sizeBytes", it) }
        }
        .toString()

    /**
     * A missing or non-object benefit gives a null benefit. A benefit that is present is parsed
     * strictly, so a single absent key in it fails the whole quote.
     */
    fun parseQuote(json: String): ServiceQuote = decodeResponse {
        val root = JSONObject(json)
        ServiceQuote(
            quoteId = root.getString("quoteId"),
            capabilityCode = root.getString("capabilityCode"),
            mode = root.optStringOrNull("mode"),
            billingMode = root.getString("billingMode"),
            points = root.getInt("points"),
            quotaUnits = root.getInt("quotaUnits"),
            quotaSource = root.optStringOrNull("quotaSource"),
            durationBand = root.optStringOrNull("durationBand"),
            sizeBand = root.optStringOrNull("sizeBand"),
            finalBand = root.optStringOrNull("finalBand"),
            benefit = root.optJSONObject("benefit")?.let(::parseBenefitPeriod),
            availableTotalPointsAtQuote = root.optIntOrNull("availableTotalPointsAtQuote"),
            expiresAt = root.getLong("expiresAt"),
        )
    }

    /**
     * The ids are trimmed the same way as in quoteBody, so surrounding whitespace never reaches
     * the request.
     */
    fun operationBody(clientRequestId: String, quoteId: String): String = JSONObject()
        .put("clientRequestId", clientRequestId.trim())
        .put("quoteId", quoteId.trim())
        .toString()

    /**
     * This wraps the shared private parser so that its JSONException is converted here.
     */
    fun parseOperation(json: String): ServiceOperation = decodeResponse {
        parseOperation(JSONObject(json))
    }

    /**
     * Items use the same parser as a single operation. One malformed item rejects the entire page,
     * and limit and offset are required numbers.
     */
    fun parseOperations(json: String): ServiceOperationList = decodeResponse {
        val root = JSONObject(json)
        ServiceOperationList(
            items = root.getJSONArray("items").toObjectList { parseOperation(it) },
            limit = root.getInt("limit"),
            offset = root.getInt("offset"),
        )
    }

    /**
     * This has no error wrapping of its own and relies on the public callers running it inside
     * decodeResponse. Only startedAt, finishedAt, failureCode and the resource fields may be
     * absent.
     */
    private fun parseOperation(root: JSONObject): ServiceOperation = ServiceOperation(
            operationId = root.getString("operationId"),
            clientRequestId = root.getString("clientRequestId"),
            capabilityCode = root.getString("capabilityCode"),
            quoteId = root.getString("quoteId"),
            resourceType = root.optStringOrNull("resourceType"),
            resourceId = root.optStringOrNull("resourceId"),
            billingMode = root.getString("billingMode"),
            quotedPoints = root.getInt("quotedPoints"),
            settledPoints = root.getInt("settledPoints"),
            quotaUnits = root.getInt("quotaUnits"),
            status = root.getString("status"),
            heldBonusPoints = root.getInt("heldBonusPoints"),
            heldPaidPoints = root.getInt("heldPaidPoints"),
            heldQuotaUnits = root.getInt("heldQuotaUnits"),
            reservationExpiresAt = root.getLong("reservationExpiresAt"),
            failureCode = root.optStringOrNull("failureCode"),
            createdAt = root.getLong("createdAt"),
            updatedAt = root.getLong("updatedAt"),
            startedAt = root.optLongOrNull("startedAt"),
            finishedAt = root.optLongOrNull("finishedAt"),
        )

    /**
     * Every field is required. It is called only for a benefit object that is already present.
     */
    private fun parseBenefitPeriod(root: JSONObject): BillingBenefitPeriod = BillingBenefitPeriod(
        policyVersionId = root.getString("policyVersionId"),
        capabilityFamily = root.getString("capabilityFamily"),
        periodKey = root.getString("periodKey"),
        periodStart = root.getLong("periodStart"),
        periodEnd = root.getLong("periodEnd"),
        levelCode = root.getString("levelCode"),
        levelQuota = root.getInt("levelQuota"),
        entitlementQuota = root.getInt("entitlementQuota"),
        settledUnits = root.getInt("settledUnits"),
        heldUnits = root.getInt("heldUnits"),
        totalQuota = root.getInt("totalQuota"),
        remainingUnits = root.getInt("remainingUnits"),
    )
}

/**
 * Only JSONException is converted, keeping the original as the cause. Any other exception from the
 * block passes through unchanged.
 */
private inline fun <T> decodeResponse(block: () -> T): T {
    return try {
        block()
    } catch (error: JSONException) {
        throw AccountApiException(
            userMessage = "服务端返回数据异常，请稍后重试。",
            errorCode = "invalid_response",
            cause = error,
        )
    }
}

/**
 * Elements are parsed in index order, and an element that is not an object throws JSONException.
 * The list is empty when the array is empty.
 */
private fun <T> JSONArray.toObjectList(parser: (JSONObject) -> T): List<T> {
    return buildList {
        (0 until length()).forEach { index ->
            add(parser(getJSONObject(index)))
        }
    }
}

/**
 * A failed getString for an element throws JSONException, which the enclosing decodeResponse
 * converts.
 */
private fun JSONArray.toStringList(): List<String> {
    return buildList {
        (0 until length()).forEach { index ->
            add(getString(index))
        }
    }
}
