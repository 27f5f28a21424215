@file:JvmName("BillingRecoveryStoreKt")

package com.soltevik.echotime.data.billing

import java.net.URLEncoder

import org.json.JSONObject

internal const val PREFERENCES_NAME = "echotime_billing_recovery_v2"

/**
 * Per-process lock guarding the preferences writes and ClearedBillingRecoveryKeys.
 */
private val BillingRecoveryProcessLock = Any()

fun <T> withBillingRecoveryLock(block: () -> T): T = synchronized(BillingRecoveryProcessLock) { block() }

// Record keys cleared in this process; saving them again is rejected.
internal val ClearedBillingRecoveryKeys = mutableSetOf<String>()

/**
 * recordKey(userId, "") serves as the per-user prefix. Example: ("a b", "r1") gives
 * "record_a+b_r1".
 */
internal fun recordKey(userId: String, clientRequestId: String): String =
    "record_${userId.encode()}_${clientRequestId.encode()}"

internal fun indexKey(userId: String): String = "index_${userId.encode()}"

private fun String.encode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

/**
 * Null is stored as JSONObject.NULL, which the opt*OrNull readers return as null.
 */
internal fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
    put(name, value ?: JSONObject.NULL)

/**
 * A missing key, or a blank or whitespace-only value, reads as null.
 */
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).trim().takeIf(String::isNotEmpty)

internal fun JSONObject.optIntOrNull(name: String): Int? =
    if (isNull(name)) null else optInt(name)

internal fun JSONObject.optLongOrNull(name: String): Long? =
    if (isNull(name)) null else optLong(name)
