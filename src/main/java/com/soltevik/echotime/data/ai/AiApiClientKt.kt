/*
 * Shared OkHttp helpers for the AI client: a default client, a JSON media type, a builder
 * extension that picks the request method and body, and a UTF-8 URL encoder.
 */
@file:JvmName("AiApiClientKt")

package com.soltevik.echotime.data.ai

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

private val AiJsonMediaType = "application/json; charset=utf-8".toMediaType()

/**
 * Both plain and HTTPS redirects are disabled, so redirect replies come back as they are.
 */
internal val DefaultAiOkHttpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(90, TimeUnit.SECONDS)
    .writeTimeout(90, TimeUnit.SECONDS)
    .followRedirects(false)
    .followSslRedirects(false)
    .build()

internal fun Request.Builder.applyJsonMethod(method: String, body: String?): Request.Builder {
    val requestBody = body?.toRequestBody(AiJsonMediaType)
    return when {
        requestBody != null -> method(method, requestBody)
        method == "GET" -> get()
        // OkHttp rejects a POST with no body, so a body-less POST gets an empty one instead.
        method == "POST" -> post(ByteArray(0).toRequestBody())
        else -> method(method, null)
    }
}

/**
 * URLEncoder form-encodes the text, so "/" becomes "%2F" and a task id stays within one path
 * segment.
 */
internal fun String.pathEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
