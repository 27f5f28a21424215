/*
 * Shared helpers for the recovery store: the preferences file name, one process-wide lock, and key
 * builders that URL-encode user and request ids before joining them.
 */
@file:JvmName("BillingRecoveryStoreKt")

package com.soltevik.echotime.data.billing

import java.net.URLEncoder

internal const val PREFERENCES_NAME = "echotime_billing_recovery_v2"

private val BillingRecoveryProcessLock = Any()

/**
 * JVM monitors are reentrant, so save and clear can call loadAll while already holding this lock.
 */
fun <T> withBillingRecoveryLock(block: () -> T): T = synchronized(BillingRecoveryProcessLock) { block() }

// Record keys cleared in this process; saving them again is rejected.
internal val ClearedBillingRecoveryKeys = mutableSetOf<String>()

internal fun recordKey(userId: String, clientRequestId: String): String =
    "record_${userId.encode()}_${clientRequestId.encode()}"

internal fun indexKey(userId: String): String = "index_${userId.encode()}"

private fun String.encode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
