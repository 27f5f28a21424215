/*
 * Holds the helpers shared by the recovery store: one process-wide lock, the in-memory set of
 * cleared keys, and the builders of URL-encoded preference keys. It also supplies org.json read
 * and write helpers that map missing, JSON null and blank values to Kotlin null.
 */
@file:JvmName("ServiceOperationRecoveryStoreKt")

package com.soltevik.echotime.data.servicebilling

import org.json.JSONObject
import java.net.URLEncoder

internal const val PREFERENCES_NAME = "echotime_service_operation_recovery_v2"
private val ServiceOperationRecoveryProcessLock = Any()

// Record keys cleared during this process; saves for them are rejected afterwards.
internal val ClearedRecoveryKeys = mutableSetOf<String>()

/**
 * Every store instance uses the same monitor. synchronized is reentrant, so nested calls such as
 * save invoking loadAll do not deadlock.
 */
fun <T> withServiceOperationRecoveryLock(block: () -> T): T =
    synchronized(ServiceOperationRecoveryProcessLock) {
        block()
    }

/**
 * Both parts are URL-encoded, so user "a b" and request "r/1" give "record_a+b_r%2F1".
 */
internal fun recordKey(
    userId: String,
    clientRequestId: String,
): String =
    "record_${encode(userId)}_${encode(clientRequestId)}"

internal fun indexKey(userId: String): String =
    "index_${encode(userId)}"

private fun encode(value: String): String =
    URLEncoder.encode(value, Charsets.UTF_8.name())

internal fun JSONObject.putNullable(
    name: String,
    value: Any?,
): JSONObject = put(name, value ?: JSONObject.NULL)

/**
 * A whitespace-only string such as "  " becomes null, and other strings are returned trimmed.
 */
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).trim().takeIf { it.isNotBlank() }

/**
 * A value that is neither null nor numeric yields 0 from optLong rather than null.
 */
internal fun JSONObject.optLongOrNull(name: String): Long? =
    if (isNull(name)) null else optLong(name)

internal fun JSONObject.optIntOrNull(name: String): Int? =
    if (isNull(name)) null else optInt(name)

internal fun JSONObject.optBooleanOrNull(name: String): Boolean? =
    if (isNull(name)) null else optBoolean(name)
