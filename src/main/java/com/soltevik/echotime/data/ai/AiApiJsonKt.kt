@file:JvmName("AiApiJsonKt")

package com.soltevik.echotime.data.ai

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing array gives an empty list. An element that is not an object throws JSONException,
 * which fails the whole list rather than skipping the element.
 */
internal fun <T> JSONArray?.toObjectList(parser: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return List(length()) { index -> parser(getJSONObject(index)) }
}

internal fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return List(length()) { index -> getString(index) }
}

internal fun JSONObject.toStringMap(): Map<String, String> {
    return keys().asSequence().associateWith(::optString)
}

/**
 * Null is sent as JSONObject.NULL, so the key is written either way.
 */
internal fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
    put(name, value ?: JSONObject.NULL)

/**
 * A missing key, JSON null and a blank string all give null. Other values are trimmed.
 */
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).trim().takeIf(String::isNotEmpty)

internal fun JSONObject.optLongOrNull(name: String): Long? =
    if (isNull(name)) null else optLong(name)

internal fun JSONObject.optIntOrNull(name: String): Int? =
    if (isNull(name)) null else optInt(name)

internal fun JSONObject.optDoubleOrNull(name: String): Double? =
    if (isNull(name)) null else optDouble(name)
