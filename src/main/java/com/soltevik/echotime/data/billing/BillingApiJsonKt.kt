/*
 * Provides JSON helpers for the billing parsers. decodeResponse turns a JSONException into an
 * AccountApiException with errorCode invalid_response. The extensions read arrays and optional
 * fields, mapping JSON null and absence to Kotlin null.
 */
@file:JvmName("BillingApiJsonKt")

package com.soltevik.echotime.data.billing

import com.soltevik.echotime.data.account.AccountApiException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private inline fun <T> decodeResponse(block: () -> T): T {
    return try {
        block()
    } catch (error: JSONException) {
        throw AccountApiException(
            userMessage = "服务端返回数据异常，请稍后重试。",
            errorCode = "invalid_response",
            cause = error
        )
    }
}

/**
 * getJSONObject throws when an element is not an object, so one bad element fails the whole list.
 */
internal fun <T> JSONArray.toObjectList(parser: (JSONObject) -> T): List<T> =
    buildList {
        for (index in 0 until length()) {
            add(parser(getJSONObject(index)))
        }
    }

internal fun JSONArray.toStringList(): List<String> =
    buildList {
        for (index in 0 until length()) {
            add(getString(index))
        }
    }

internal fun JSONObject.putNullable(name: String, value: Any?): JSONObject {
    return put(name, value ?: JSONObject.NULL)
}

internal fun JSONObject.optStringOrNull(name: String): String? {
    // A missing key or JSON null gives null, and blank text also gives null. " x " becomes "x".
    if (isNull(name)) return null
    val value = optString(name).trim()
    return value.takeIf(String::isNotEmpty)
}

internal fun JSONObject.optLongOrNull(name: String): Long? {
    // An absent key or JSON null gives null. A present non-numeric value falls back to optLong's
    // default of 0.
    if (isNull(name)) return null
    return optLong(name)
}

internal fun JSONObject.optIntOrNull(name: String): Int? {
    if (isNull(name)) return null
    return optInt(name)
}

internal fun JSONObject.toStringMap(): Map<String, String> {
    // Every value is kept in its string form via optString, including nested objects.
    return keys().asSequence().associateWith(::optString)
}
