/*
 * Shared OkHttp setup for the account client: a JSON media type and a default client with
 * 10-second connect and read timeouts that follows no redirects. It also provides a helper mapping
 * a verb and optional body onto a Request.Builder, and a size-capped body reader.
 */
package com.soltevik.echotime.data.account

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

private val AccountJsonMediaType = "application/json; charset=utf-8".toMediaType()

internal val DefaultAccountOkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .followRedirects(false)
    .followSslRedirects(false)
    .build()

// Without a body, GET/DELETE use their builders and POST sends an empty body
internal fun Request.Builder.applyMethod(method: String, body: String?): Request.Builder {
    val requestBody = body?.toRequestBody(AccountJsonMediaType)
    return when {
        requestBody != null -> method(method, requestBody)
        method == "GET" -> get()
        method == "DELETE" -> delete()
        // OkHttp rejects a POST without a body, so an empty one is supplied.
        method == "POST" -> post(ByteArray(0).toRequestBody())
        else -> method(method, null)
    }
}

private const val MAX_RESPONSE_TEXT_BYTES = 1024L * 1024L

/**
 * Reads the body as text, failing with IOException once it exceeds 1 MiB; no body gives "".
 */
@Throws(IOException::class)
internal fun Response.readBoundedText(): String {
    val responseBody = body ?: return ""
    val source = responseBody.source()
    // request(n) is true only when n bytes can be buffered, so a body of exactly 1048576 bytes
    // passes and 1048577 fails.
    if (source.request(MAX_RESPONSE_TEXT_BYTES + 1)) {
        throw IOException("response body too large")
    }
    // Reaching here means the source ran out first, so the buffer holds the whole body.
    return source.buffer.readString(responseBody.contentType()?.charset() ?: Charsets.UTF_8)
}
