/*
 * Typed calls to the service-billing HTTP API. Each public method builds a path and sends it
 * through the private request helper with a bearer token. It then hands the response text to
 * ServiceBillingJson for parsing, except batchRequest, which returns the raw text. The helper
 * checks the full URL against AccountServerRules and sends JSON. It turns non-success statuses and
 * transport failures into AccountApiException. Calls use execute, so each one blocks the calling
 * thread until the response body is read.
 */
package com.soltevik.echotime.data.servicebilling

import com.soltevik.echotime.data.account.AccountApiErrorRules
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountApiJson
import com.soltevik.echotime.data.account.readBoundedText
import com.soltevik.echotime.domain.rules.AccountServerRules
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Both defaults can be replaced, for example with another host or a client with different
 * timeouts, but any base URL must still pass the allowed-URL check in request.
 */
class ServiceBillingApiClient(
    private val baseUrl: String = "https://api.service.example",
    private val client: OkHttpClient = DefaultServiceBillingClient
) {
    fun capabilities(accessToken: String): ServiceCapabilityList =
        ServiceBillingJson.parseCapabilities(request("GET", "/api/v1/services/capabilities", null, accessToken))

    fun quote(accessToken: String, quoteRequest: ServiceQuoteRequest): ServiceQuote =
        ServiceBillingJson.parseQuote(
            request("POST", "/api/v1/services/quotes", ServiceBillingJson.quoteBody(quoteRequest), accessToken)
        )

    fun createOperation(accessToken: String, clientRequestId: String, quoteId: String): ServiceOperation =
        ServiceBillingJson.parseOperation(
            request("POST", "/api/v1/services/operations", ServiceBillingJson.operationBody(clientRequestId, quoteId), accessToken)
        )

    /**
     * The id is trimmed and form-encoded before it joins the query string, so " abc " is looked up
     * as "abc".
     */
    fun lookupOperation(accessToken: String, clientRequestId: String): ServiceOperation =
        ServiceBillingJson.parseOperation(
            request(
                "GET",
                "/api/v1/services/operations/lookup?clientRequestId=" + clientRequestId.pathEncode(),
                null,
                accessToken
            )
        )

    /**
     * Paging values are clamped before sending: a limit of 500 becomes 100, 0 becomes 1, and an
     * offset of -5 becomes 0.
     */
    fun activeOperations(accessToken: String, limit: Int = 50, offset: Int = 0): ServiceOperationList =
        ServiceBillingJson.parseOperations(
            request(
                "GET",
                "/api/v1/services/operations/active?limit=${limit.coerceIn(1, 100)}&offset=${offset.coerceAtLeast(0)}",
                null,
                accessToken
            )
        )

    /**
     * The id is trimmed and encoded, so characters such as "/" are escaped instead of adding path
     * segments.
     */
    fun operation(accessToken: String, operationId: String): ServiceOperation =
        ServiceBillingJson.parseOperation(request("GET", "/api/v1/services/operations/${operationId.pathEncode()}", null, accessToken))

    fun cancelOperation(accessToken: String, operationId: String): ServiceOperation =
        ServiceBillingJson.parseOperation(
            request("POST", "/api/v1/services/operations/${operationId.pathEncode()}/cancel", null, accessToken)
        )

    /**
     * The suffix is appended as given, without encoding, and the body is returned unparsed for the
     * caller to interpret.
     */
    fun batchRequest(accessToken: String, method: String, suffix: String, body: String? = null): String =
        request(method, "/api/v1/ai/photo-batches$suffix", body, accessToken)

    private fun request(method: String, path: String, body: String?, accessToken: String): String {
        val url = baseUrl + path
        // The joined URL is checked before any network work, and this rejection is thrown outside
        // the try.
        if (!AccountServerRules.isAllowedApiUrl(url)) throw AccountApiException("服务端地址配置异常。")
        return try {
            val requestBody = body?.toRequestBody(JSON_MEDIA_TYPE)
            val builder = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $accessToken")
            // Non-GET requests without a body still send an empty payload
            if (requestBody != null) builder.method(method, requestBody)
            else if (method == "GET") builder.get()
            else builder.method(method, ByteArray(0).toRequestBody(null, 0, 0))
            // use closes the response after the bounded body is read, on both the success and the
            // error path.
            client.newCall(builder.build()).execute().use { response ->
                val text = response.readBoundedText()
                if (!response.isSuccessful) {
                    // The error body is parsed for a code, and the public message is chosen from
                    // that code together with the HTTP status; both values are kept on the
                    // exception.
                    val error = AccountApiJson.parseError(text)
                    throw AccountApiException(
                        AccountApiErrorRules.publicMessage(error.code, response.code),
                        response.code,
                        error.code
                    )
                }
                text
            }
        } catch (error: AccountApiException) {
            throw error
        } catch (error: Throwable) {
            throw AccountApiException("连接服务器失败。", cause = error)
        }
    }
}
