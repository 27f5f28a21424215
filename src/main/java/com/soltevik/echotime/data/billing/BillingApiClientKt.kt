/*
 * Holds the transport helpers for BillingApiClient: the default OkHttp client, the mapping of an
 * HTTP method and optional JSON body onto a request builder, value encoding for URLs, and the
 * check that marks a failure as having no network.
 */
@file:JvmName("BillingApiClientKt")

package com.soltevik.echotime.data.billing

import java.net.SocketException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val BillingJsonMediaType = "application/json; charset=utf-8".toMediaType()

/**
 * Connect and read each time out after 10 seconds. Redirects are off for both plain and TLS URLs.
 */
internal val DefaultBillingOkHttpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .followRedirects(false)
    .followSslRedirects(false)
    .build()

internal fun Request.Builder.applyMethod(
    method: String,
    body: String?
): Request.Builder {
    val requestBody = body?.toRequestBody(BillingJsonMediaType)
    // A given body wins first, so any method with a body sends it as JSON. Without a body, GET
    // uses get().
    return when {
        requestBody != null -> method(method, requestBody)
        method == "GET" -> get()
        // POST requires a body, so an empty one is sent when none is given.
        method == "POST" -> post(ByteArray(0).toRequestBody(null))
        else -> method(method, null)
    }
}

/**
 * Trims the value, then form-encodes it in UTF-8, so " a b/c " becomes "a+b%2Fc".
 */
internal fun String.pathEncode(): String {
    return URLEncoder.encode(trim(), Charsets.UTF_8.name())
}

// Walks the cause chain looking for a missing-network failure.
internal fun Throwable.isNoNetworkFailure(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        when (current) {
            is UnknownHostException -> return true
            is SocketException -> {
                // A SocketException counts only when its message contains "network" in any case.
                // Otherwise the walk goes on to its cause.
                if ((current.message ?: "").contains("network", ignoreCase = true)) return true
            }
        }
        current = current.cause
    }
    return false
}
