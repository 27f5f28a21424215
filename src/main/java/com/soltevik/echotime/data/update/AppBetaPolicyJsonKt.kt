/*
 * Lenient JSONObject readers that give empty or null results instead of throwing.
 */
@file:JvmName("AppBetaPolicyJsonKt")

package com.soltevik.echotime.data.update

import org.json.JSONObject

/**
 * 读取 JSON 对象数组。
 */
internal fun JSONObject.optObjectArray(name: String): List<JSONObject> {
    val array = optJSONArray(name) ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            // Elements that are not objects are skipped, so the list may be shorter than the
            // array.
            array.optJSONObject(index)?.let(::add)
        }
    }
}

/**
 * 读取可空长整数；缺失或为空时返回 null，而不是 0。
 */
internal fun JSONObject.optNullableLong(name: String): Long? {
    return if (isNull(name) || !has(name)) null else optLong(name)
}
