/*
 * Wraps the billing HTTP endpoints. Each public method builds an HTTP method, a path with trimmed
 * and encoded values, and an optional JSON body, then passes them to the private request helper.
 * The text that comes back goes to the matching BillingApiJson parser. request prefixes baseUrl,
 * rejects URLs that AccountServerRules does not allow, sends the bearer token, and turns non-2xx
 * replies and transport failures into AccountApiException. Several methods only delegate to
 * catalog, createOrder or order, so changing those also changes their aliases.
 */
package com.soltevik.echotime.data.billing

import com.soltevik.echotime.data.account.AccountApiErrorRules
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountApiJson
import com.soltevik.echotime.data.account.readBoundedText
import com.soltevik.echotime.domain.rules.AccountServerRules
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException

/**
 * Callers may replace both baseUrl and client. The default client does not follow redirects, so a
 * 3xx reply reaches request as an unsuccessful response and becomes an AccountApiException.
 */
class BillingApiClient(
    private val baseUrl: String = "https://backend.example",
    private val client: OkHttpClient = DefaultBillingOkHttpClient
) {
    fun catalog(
        accessToken: String,
        platform: String,
        channel: String
    ): BillingProductList {
        return BillingApiJson.parseCatalog(
            request(
                method = "GET",
                path = "/api/v1/billing/catalog?platform=${platform.pathEncode()}&channel=${channel.pathEncode()}",
                accessToken = accessToken
            )
        )
    }

    /**
     * Alias of catalog with the same arguments and the same request.
     */
    fun products(
        accessToken: String,
        platform: String,
        channel: String,
    ): BillingProductList = catalog(
        accessToken = accessToken,
        platform = platform,
        channel = channel
    )

    fun wallet(accessToken: String): BillingWallet {
        return BillingApiJson.parseWallet(
            request(
                method = "GET",
                path = "/api/v1/billing/wallet",
                accessToken = accessToken
            )
        )
    }

    /**
     * The limit is clamped to 1..100 and the offset to at least 0 before sending. For example,
     * limit 500 becomes 100, limit 0 becomes 1, and offset -5 becomes 0.
     */
    fun ledger(
        accessToken: String,
        limit: Int = 50,
        offset: Int = 0
    ): BillingLedgerList {
        return BillingApiJson.parseLedgerList(
            request(
                method = "GET",
                path = "/api/v1/billing/ledger?limit=${limit.coerceIn(1, 100)}&offset=${offset.coerceAtLeast(0)}",
                accessToken = accessToken
            )
        )
    }

    fun entitlements(accessToken: String): BillingEntitlementList {
        return BillingApiJson.parseEntitlements(
            request(
                method = "GET",
                path = "/api/v1/billing/entitlements",
                accessToken = accessToken
            )
        )
    }

    fun benefits(accessToken: String): BillingBenefits {
        return BillingApiJson.parseBenefits(
            request(
                method = "GET",
                path = "/api/v1/billing/benefits",
                accessToken = accessToken
            )
        )
    }

    @Throws(AccountApiException::class, JSONException::class)
    fun createOrder(
        accessToken: String,
        orderRequest: BillingOrderRequest
    ): BillingRechargeOrder {
        // orderBody runs as an argument before request is entered, so anything it throws reaches
        // the caller unwrapped, outside request's catch blocks.
        return BillingApiJson.parseOrder(
            request(
                method = "POST",
                path = "/api/v1/billing/orders",
                body = BillingApiJson.orderBody(orderRequest),
                accessToken = accessToken
            )
        )
    }

    @Throws(AccountApiException::class)
    fun order(
        accessToken: String,
        orderId: String
    ): BillingRechargeOrder {
        return BillingApiJson.parseOrder(
            request(
                method = "GET",
                path = "/api/v1/billing/orders/${orderId.pathEncode()}",
                accessToken = accessToken
            )
        )
    }

    /**
     * Looks up an order by the same clientRequestId that createRechargeOrder places in
     * BillingOrderRequest.
     */
    @Throws(AccountApiException::class)
    fun orderByRequest(
        accessToken: String,
        clientRequestId: String
    ): BillingRechargeOrder {
        return BillingApiJson.parseOrder(
            request(
                method = "GET",
                path = "/api/v1/billing/orders/by-request?clientRequestId=${clientRequestId.pathEncode()}",
                accessToken = accessToken
            )
        )
    }

    @Throws(AccountApiException::class)
    fun pendingOrders(
        accessToken: String,
        platform: String,
        channel: String,
        productCode: String? = null,
    ): BillingPendingOrderList {
        // A null, empty or all-whitespace productCode adds nothing to the query. A value of " A1 "
        // adds "&productCode=A1".
        val productQuery = productCode?.trim()?.takeIf(String::isNotEmpty)?.let {
            "&productCode=${it.pathEncode()}"
        }.orEmpty()
        return BillingApiJson.parsePendingOrders(
            request(
                method = "GET",
                path = "/api/v1/billing/orders/pending?platform=${platform.pathEncode()}&channel=${channel.pathEncode()}$productQuery",
                accessToken = accessToken,
            ),
        )
    }

    @Throws(AccountApiException::class)
    fun cancelOrder(
        accessToken: String,
        orderId: String,
    ): BillingRechargeOrder {
        return BillingApiJson.parseOrder(
            request(
                method = "POST",
                path = "/api/v1/billing/orders/${orderId.pathEncode()}/cancel",
                accessToken = accessToken,
            ),
        )
    }

    /**
     * Builds a BillingOrderRequest with no expected campaign id or version, then goes through
     * createOrder.
     */
    @Throws(AccountApiException::class, JSONException::class)
    fun createRechargeOrder(
        accessToken: String,
        offerId: String,
        platform: String,
        channel: String,
        clientRequestId: String
    ): BillingRechargeOrder = createOrder(
        accessToken = accessToken,
        orderRequest = BillingOrderRequest(
            offerId = offerId,
            clientPlatform = platform,
            clientChannel = channel,
            clientRequestId = clientRequestId,
            expectedCampaignId = null,
            expectedCampaignVersion = null
        )
    )

    @Throws(AccountApiException::class)
    fun rechargeOrder(
        accessToken: String,
        orderId: String
    ): BillingRechargeOrder = order(accessToken, orderId)

    /**
     * Unlike order and cancelOrder, this uses the recharge-orders path and parseRechargeOrder.
     */
    @Throws(AccountApiException::class)
    fun syncRechargeOrder(
        accessToken: String,
        orderId: String
    ): BillingRechargeOrder {
        return BillingApiJson.parseRechargeOrder(
            request(
                method = "POST",
                path = "/api/v1/billing/recharge-orders/${orderId.pathEncode()}/sync",
                accessToken = accessToken
            )
        )
    }

    private fun request(
        method: String,
        path: String,
        body: String? = null,
        accessToken: String
    ): String {
        // The URL is built by plain concatenation, and every path here begins with "/". The
        // allow-list check runs before any network work and outside the try, so its exception is
        // thrown as is.
        val url = baseUrl + path
        if (!AccountServerRules.isAllowedApiUrl(url)) {
            throw AccountApiException("服务端地址配置异常。")
        }

        return try {
            // Building the request may fail on a malformed URL or header; that is reported as a connection failure.
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $accessToken")
                .applyMethod(method = method, body = body)
                .build()
            // use closes the response once the body has been read, including when an exception is
            // thrown inside the block.
            client.newCall(request).execute().use { response ->
                val responseBody = response.readBoundedText()
                if (!response.isSuccessful) {
                    // The server's error code and the HTTP status together choose the message
                    // shown to the user. Both values are also kept on the exception.
                    val serverError = AccountApiJson.parseError(responseBody)
                    throw AccountApiException(
                        userMessage = AccountApiErrorRules.publicMessage(
                            errorCode = serverError.code,
                            statusCode = response.code
                        ),
                        statusCode = response.code,
                        errorCode = serverError.code
                    )
                }
                responseBody
            }
        } catch (error: AccountApiException) {
            throw error
        } catch (error: Throwable) {
            throw AccountApiException(
                userMessage = if (error.isNoNetworkFailure()) "连接网络异常，请检查网络连接。" else "连接服务器失败。",
                cause = error
            )
        }
    }
}
