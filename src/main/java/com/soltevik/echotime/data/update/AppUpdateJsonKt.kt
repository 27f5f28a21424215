/*
 * Reads a JSON string array into trimmed, non-empty strings; a missing or non-array field yields
 * an empty list.
 */
@file:JvmName("AppUpdateJsonKt")

package com.soltevik.echotime.data.update

import org.json.JSONObject

internal fun JSONObject.stringArray(name: String): List<String> {
    val array = optJSONArray(name) ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            // Blank items such as "  " are skipped.
            array.optString(index).trim().takeIf(String::isNotEmpty)?.let(::add)
        }
    }
}
