/*
 * Shared HTTP settings for the billing client: a JSON media type, a default OkHttp client with
 * 10-second connect and 15-second read timeouts that follows no redirects, and a helper that trims
 * and URL-encodes strings.
 */
package com.soltevik.echotime.data.servicebilling

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

internal val DefaultServiceBillingClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .followRedirects(false)
    .followSslRedirects(false)
    .build()

internal fun String.pathEncode(): String =
    URLEncoder.encode(trim(), Charsets.UTF_8.name())
