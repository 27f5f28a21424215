/*
 * Converts JSON text from the billing service into billing model objects, and builds the JSON body
 * for creating an order. Each public parse method builds a JSONObject from the raw string, reads
 * required fields with get calls and optional ones with opt calls, and hands nested objects to the
 * private helpers further down. Any JSONException raised while parsing, including one from a
 * helper or a single list element, is caught by the public method. It is rethrown as an
 * AccountApiException with errorCode invalid_response and the original exception as cause, so
 * callers see one failure type for bad data. The object has no fields, so the methods can be
 * called in any order.
 */
package com.soltevik.echotime.data.billing

import com.soltevik.echotime.data.account.AccountApiException
import org.json.JSONException
import org.json.JSONObject

/**
 * The object is internal, so only code in the same module can use these parsers.
 */
internal object BillingApiJson {
    /**
     * Reads the root items array. Every item field is required except campaign and
     * unavailableReason, so one item missing, say, available fails the whole catalog rather than
     * being skipped.
     */
    fun parseCatalog(json: String): BillingProductList {
        return try {
            // JSONObject throws JSONException for text that is not a JSON object, and the catch
            // below turns that into AccountApiException.
            val root = JSONObject(json)
            BillingProductList(
                items = root.getJSONArray("items").toObjectList { item ->
                    val grants = item.getJSONArray("grants").toObjectList(::parseCatalogGrant)
                    // points and bonusPoints are derived here, not read from the item. They
                    // sum only grants of type PAID_POINTS and BONUS_POINTS, so other grant types
                    // and campaign grants do not count. For example, grants PAID_POINTS 100,
                    // BONUS_POINTS 20 and PAID_POINTS 50 give points 150 and bonusPoints 20.
                    // An empty grants array gives 0 for both.
                    BillingProduct(
                        productId = item.getString("productId"),
                        productCode = item.getString("productCode"),
                        displayName = item.getString("displayName"),
                        productType = item.getString("productType"),
                        repeatable = item.getBoolean("repeatable"),
                        grants = grants,
                        guaranteedBenefits = item.getJSONArray("guaranteedBenefits")
                            .toObjectList(::parseGuaranteedBenefit),
                        offers = item.getJSONArray("offers").toObjectList(::parseOffer),
                        campaign = item.optJSONObject("campaign")?.let(::parseCatalogCampaign),
                        available = item.getBoolean("available"),
                        unavailableReason = item.optStringOrNull("unavailableReason"),
                        points = grants.filter { it.type == "PAID_POINTS" }.sumOf { it.amount },
                        bonusPoints = grants.filter { it.type == "BONUS_POINTS" }.sumOf { it.amount }
                    )
                }
            )
        } catch (exception: JSONException) {
            // The message is fixed user-facing text. errorCode invalid_response is the value
            // callers can match on, and the JSONException is kept as the cause for diagnosis.
            throw AccountApiException(
                "\u670d\u52a1\u7aef\u8fd4\u56de\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
                errorCode = "invalid_response",
                cause = exception
            )
        }
    }

    /**
     * Every balance is a required integer, so a response that omits, for example, heldBonusPoints
     * fails entirely; only updatedAt may be absent. The held, available and total figures are
     * taken as sent and are neither recomputed nor checked against each other.
     */
    fun parseWallet(json: String): BillingWallet {
        return try {
            val root = JSONObject(json)
            BillingWallet(
                paidPointsBalance = root.getInt("paidPointsBalance"),
                bonusPointsBalance = root.getInt("bonusPointsBalance"),
                totalTimePointsBalance = root.getInt("totalTimePointsBalance"),
                heldPaidPoints = root.getInt("heldPaidPoints"),
                heldBonusPoints = root.getInt("heldBonusPoints"),
                availablePaidPoints = root.getInt("availablePaidPoints"),
                availableBonusPoints = root.getInt("availableBonusPoints"),
                availableTotalPoints = root.getInt("availableTotalPoints"),
                lifetimePaidPoints = root.getInt("lifetimePaidPoints"),
                growthValue = root.getInt("growthValue"),
                balanceName = root.getString("balanceName"),
                growthValueName = root.getString("growthValueName"),
                growth = parseGrowth(root.getJSONObject("growth")),
                updatedAt = root.optLongOrNull("updatedAt")
            )
        } catch (exception: JSONException) {
            throw AccountApiException(
                "\u670d\u52a1\u7aef\u8fd4\u56de\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
                errorCode = "invalid_response",
                cause = exception
            )
        }
    }

    /**
     * grantedAt is required, while endsAt may be missing. The status string is passed through
     * without checking its value.
     */
    fun parseEntitlements(json: String): BillingEntitlementList {
        return try {
            val root = JSONObject(json)
            BillingEntitlementList(
                items = root.getJSONArray("items").toObjectList { item ->
                    BillingEntitlement(
                        code = item.getString("code"),
                        displayName = item.getString("displayName"),
                        status = item.getString("status"),
                        guaranteedImageAiMonthlyQuota = item.getInt("guaranteedImageAiMonthlyQuota"),
                        grantedAt = item.getLong("grantedAt"),
                        endsAt = item.optLongOrNull("endsAt")
                    )
                }
            )
        } catch (exception: JSONException) {
            throw AccountApiException(
                "\u670d\u52a1\u7aef\u8fd4\u56de\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
                errorCode = "invalid_response",
                cause = exception
            )
        }
    }

    /**
     * imageAi must be a JSON object and is handed to parseBenefitPeriod. activeEntitlements is
     * read as an array of strings, not the full entitlement objects that parseEntitlements builds.
     */
    fun parseBenefits(json: String): BillingBenefits {
        return try {
            val root = JSONObject(json)
            BillingBenefits(
                levelCode = root.getString("levelCode"),
                levelName = root.getString("levelName"),
                growthValue = root.getInt("growthValue"),
                imageAi = parseBenefitPeriod(root.getJSONObject("imageAi")),
                activeEntitlements = root.getJSONArray("activeEntitlements").toStringList()
            )
        } catch (exception: JSONException) {
            throw AccountApiException(
                "\u670d\u52a1\u7aef\u8fd4\u56de\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
                errorCode = "invalid_response",
                cause = exception
            )
        }
    }

    /**
     * limit and offset are read from the response root rather than taken from the caller's
     * request. orderId may be absent on an item, while every other item field is required.
     */
    fun parseLedgerList(json: String): BillingLedgerList {
        return try {
            val root = JSONObject(json)
            BillingLedgerList(
                items = root.getJSONArray("items").toObjectList { item ->
                    BillingLedgerItem(
                        id = item.getString("id"),
                        orderId = item.optStringOrNull("orderId"),
                        direction = item.getString("direction"),
                        paidPointsDelta = item.getInt("paidPointsDelta"),
                        bonusPointsDelta = item.getInt("bonusPointsDelta"),
                        paidBalanceAfter = item.getInt("paidBalanceAfter"),
                        bonusBalanceAfter = item.getInt("bonusBalanceAfter"),
                        reason = item.getString("reason"),
                        createdAt = item.getLong("createdAt")
                    )
                },
                limit = root.getInt("limit"),
                offset = root.getInt("offset")
            )
        } catch (exception: JSONException) {
            throw AccountApiException(
                "\u670d\u52a1\u7aef\u8fd4\u56de\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
                errorCode = "invalid_response",
                cause = exception
            )
        }
    }

    /**
     * Unlike the parsers, this method does not wrap JSONException; it declares it, so callers must
     * handle it. The four string fields are trimmed, so an offerId of " abc " is sent as "abc",
     * while expectedCampaignId and expectedCampaignVersion go through putNullable untrimmed.
     */
    @Throws(JSONException::class)
    fun orderBody(request: BillingOrderRequest): String {
        return JSONObject()
            .put("offerId", request.offerId.trim())
            .put("clientPlatform", request.clientPlatform.trim())
            .put("clientChannel", request.clientChannel.trim())
            .put("clientRequestId", request.clientRequestId.trim())
            .putNullable("expectedCampaignId", request.expectedCampaignId)
            .putNullable("expectedCampaignVersion", request.expectedCampaignVersion)
            .toString()
    }

    /**
     * Same as parseOrder(String); both names produce a BillingRechargeOrder from the same parsing
     * path.
     */
    @Throws(AccountApiException::class)
    fun parseRechargeOrder(json: String): BillingRechargeOrder = parseOrder(json)

    /**
     * Wraps the raw text in a JSONObject and delegates to the private overload that takes a
     * JSONObject, so malformed text and missing fields both surface as AccountApiException.
     */
    @Throws(AccountApiException::class)
    fun parseOrder(json: String): BillingRechargeOrder {
        return try {
            parseOrder(JSONObject(json))
        } catch (exception: JSONException) {
            throw AccountApiException(
                "\u670d\u52a1\u7aef\u8fd4\u56de\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
                errorCode = "invalid_response",
                cause = exception
            )
        }
    }

    /**
     * Each item's order is parsed by the private parseOrder overload inside this try, so one
     * malformed order fails the whole list. retryRequest is optional; when present it yields a
     * BillingOrderRequest, the same type that orderBody takes.
     */
    @Throws(AccountApiException::class)
    fun parsePendingOrders(json: String): BillingPendingOrderList {
        return try {
            val root = JSONObject(json)
            BillingPendingOrderList(
                items = root.getJSONArray("items").toObjectList { item ->
                    BillingPendingOrder(
                        order = parseOrder(item.getJSONObject("order")),
                        originalPlatform = item.getString("originalPlatform"),
                        originalChannel = item.getString("originalChannel"),
                        canRetryOnCurrentPlacement = item.getBoolean("canRetryOnCurrentPlacement"),
                        retryRequest = item.optJSONObject("retryRequest")?.let(::parseOrderRequest)
                    )
                }
            )
        } catch (exception: JSONException) {
            throw AccountApiException(
                "\u670d\u52a1\u7aef\u8fd4\u56de\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
                errorCode = "invalid_response",
                cause = exception
            )
        }
    }

    /**
     * Shared by parseOrder(String) and parsePendingOrders. It lets JSONException escape and relies
     * on the caller's catch. Unlike parseCatalog, it reads points and bonusPoints from the
     * response rather than summing them from grants.
     */
    @Throws(JSONException::class)
    private fun parseOrder(root: JSONObject): BillingRechargeOrder {
        // campaign and payment are optional, and optJSONObject yields null when the key is absent
        // or is not an object, so a campaign given as a string becomes null instead of failing.
        // When payment exists, its payload object is required and is converted with toStringMap.
        return BillingRechargeOrder(
            orderId = root.getString("orderId"),
            clientRequestId = root.getString("clientRequestId"),
            productDisplayName = root.getString("productDisplayName"),
            provider = root.getString("provider"),
            status = root.getString("status"),
            outTradeNo = root.getString("outTradeNo"),
            amountCents = root.getInt("amountCents"),
            currency = root.getString("currency"),
            points = root.getInt("points"),
            bonusPoints = root.getInt("bonusPoints"),
            productType = root.getString("productType"),
            grants = root.getJSONArray("grants").toObjectList { item ->
                BillingOrderGrant(
                    sequence = item.getInt("sequence"),
                    type = item.getString("type"),
                    code = item.optStringOrNull("code"),
                    amount = item.getInt("amount"),
                    source = item.getString("source"),
                    applyStatus = item.getString("applyStatus")
                )
            },
            guaranteedBenefits = root.getJSONArray("guaranteedBenefits")
                .toObjectList(::parseGuaranteedBenefit),
            campaign = root.optJSONObject("campaign")?.let { item ->
                BillingOrderCampaign(
                    campaignId = item.getString("campaignId"),
                    code = item.getString("code"),
                    version = item.getInt("version"),
                    displayName = item.getString("displayName")
                )
            },
            payment = root.optJSONObject("payment")?.let { item ->
                BillingPaymentLaunch(
                    type = item.getString("type"),
                    payload = item.getJSONObject("payload").toStringMap(),
                    message = item.optStringOrNull("message")
                )
            },
            createdAt = root.getLong("createdAt"),
            paidAt = root.optLongOrNull("paidAt"),
            fulfilledAt = root.optLongOrNull("fulfilledAt")
        )
    }

    /**
     * Reads back the same fields that orderBody writes, but does not trim them. expectedCampaignId
     * and expectedCampaignVersion may be absent.
     */
    @Throws(JSONException::class)
    private fun parseOrderRequest(root: JSONObject): BillingOrderRequest {
        return BillingOrderRequest(
            offerId = root.getString("offerId"),
            clientPlatform = root.getString("clientPlatform"),
            clientChannel = root.getString("clientChannel"),
            clientRequestId = root.getString("clientRequestId"),
            expectedCampaignId = root.optStringOrNull("expectedCampaignId"),
            expectedCampaignVersion = root.optIntOrNull("expectedCampaignVersion")
        )
    }

    /**
     * Used for both product grants and campaign grants. code is optional, while type and amount
     * are required.
     */
    private fun parseCatalogGrant(root: JSONObject): BillingCatalogGrant {
        return BillingCatalogGrant(
            type = root.getString("type"),
            code = root.optStringOrNull("code"),
            amount = root.getInt("amount")
        )
    }

    /**
     * Shared by catalog products and orders, so a change to the guaranteed-benefit schema affects
     * both parse paths. Every field is required, including the capabilityCodes string array.
     */
    private fun parseGuaranteedBenefit(root: JSONObject): BillingGuaranteedBenefit {
        return BillingGuaranteedBenefit(
            code = root.getString("code"),
            displayName = root.getString("displayName"),
            amount = root.getInt("amount"),
            unit = root.getString("unit"),
            capabilityFamily = root.getString("capabilityFamily"),
            capabilityCodes = root.getJSONArray("capabilityCodes").toStringList(),
            periodType = root.getString("periodType"),
            timeZone = root.getString("timeZone"),
            carryOver = root.getBoolean("carryOver"),
            validityType = root.getString("validityType")
        )
    }

    /**
     * Only externalProductId is optional. amountCents is read as an int, not as a decimal amount.
     */
    private fun parseOffer(root: JSONObject): BillingProductOffer {
        return BillingProductOffer(
            offerId = root.getString("offerId"),
            provider = root.getString("provider"),
            platform = root.getString("platform"),
            channel = root.getString("channel"),
            externalProductId = root.optStringOrNull("externalProductId"),
            currency = root.getString("currency"),
            amountCents = root.getInt("amountCents")
        )
    }

    /**
     * Campaign grants are parsed here but are not added to the product's points and
     * bonusPoints.
     */
    @Throws(JSONException::class)
    private fun parseCatalogCampaign(root: JSONObject): BillingCatalogCampaign {
        // All five fields are required. Although campaign itself is optional on a product, a
        // campaign object that is present but lacks grants makes the whole catalog fail.
        return BillingCatalogCampaign(
            campaignId = root.getString("campaignId"),
            code = root.getString("code"),
            version = root.getInt("version"),
            displayName = root.getString("displayName"),
            grants = root.getJSONArray("grants").toObjectList(::parseCatalogGrant)
        )
    }

    /**
     * All twelve fields are required, and the quota and unit numbers are taken as sent. For
     * example, remainingUnits is not recomputed from totalQuota, settledUnits and heldUnits.
     */
    @Throws(JSONException::class)
    private fun parseBenefitPeriod(root: JSONObject): BillingBenefitPeriod {
        return BillingBenefitPeriod(
            policyVersionId = root.getString("policyVersionId"),
            capabilityFamily = root.getString("capabilityFamily"),
            periodKey = root.getString("periodKey"),
            periodStart = root.getLong("periodStart"),
            periodEnd = root.getLong("periodEnd"),
            levelCode = root.getString("levelCode"),
            levelQuota = root.getInt("levelQuota"),
            entitlementQuota = root.getInt("entitlementQuota"),
            settledUnits = root.getInt("settledUnits"),
            heldUnits = root.getInt("heldUnits"),
            totalQuota = root.getInt("totalQuota"),
            remainingUnits = root.getInt("remainingUnits")
        )
    }

    /**
     * nextLevel and timeValueToNext are read independently, so either can be null without the
     * other. A nextLevel that is missing or is not an object yields null.
     */
    @Throws(JSONException::class)
    private fun parseGrowth(root: JSONObject): BillingGrowth {
        return BillingGrowth(
            level = root.getInt("level"),
            levelCode = root.getString("levelCode"),
            displayName = root.getString("displayName"),
            minTimeValue = root.getInt("minTimeValue"),
            nextLevel = root.optJSONObject("nextLevel")?.let(::parseGrowthLevel),
            timeValueToNext = root.optIntOrNull("timeValueToNext")
        )
    }

    /**
     * Reads the same four fields as the head of BillingGrowth but no nested next level, so parsing
     * stops after one step.
     */
    @Throws(JSONException::class)
    private fun parseGrowthLevel(root: JSONObject): BillingGrowthLevel {
        return BillingGrowthLevel(
            level = root.getInt("level"),
            levelCode = root.getString("levelCode"),
            displayName = root.getString("displayName"),
            minTimeValue = root.getInt("minTimeValue")
        )
    }
}
