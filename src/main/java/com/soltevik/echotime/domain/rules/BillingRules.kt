/*
 * Stateless billing rules. They build the Chinese UI labels, filter the offers payable on Android,
 * and classify order statuses and recovery stages. Most inputs are trimmed and uppercased with
 * Locale.ROOT before comparison, but a few checks compare exactly. The consistency checks are
 * layered. isValidOrderSnapshot enforces the structural invariants of one server order.
 * matchesOrderRequestSnapshot and matchesConfirmedCatalogOrder add agreement with the request or
 * the catalog. matchesFrozenOrderFacts and matchesPendingOrderSnapshot compare two snapshots of
 * the same order. Nothing is stored between calls, so results depend only on the arguments passed
 * in.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.data.billing.BillingCatalogGrant
import com.soltevik.echotime.data.billing.BillingGuaranteedBenefit
import com.soltevik.echotime.data.billing.BillingOrderGrant
import com.soltevik.echotime.data.billing.BillingOrderRequest
import com.soltevik.echotime.data.billing.BillingPaymentLaunch
import com.soltevik.echotime.data.billing.BillingPendingOrder
import com.soltevik.echotime.data.billing.BillingProduct
import com.soltevik.echotime.data.billing.BillingProductOffer
import com.soltevik.echotime.data.billing.BillingRechargeOrder
import com.soltevik.echotime.data.billing.BillingRecoveryRecord
import java.util.Locale

object BillingRules {
    const val AndroidPlatform = "android"
    const val AndroidOfficialChannel = "official_apk"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms. This is the default TTL for ORDER_READY payloads and the
     * default minimum idle age for adopting a pending order for cancellation.
     */
    const val PaymentPayloadTtlMillis = 30L * 60L * 1000L

    /**
     * Uppercase provider codes accepted on the Android official channel; every caller uppercases
     * the provider before testing membership.
     */
    private val AndroidPayProviders = setOf("ALIPAY_APP", "WECHAT_APP")
    /**
     * Whitelists used only by isValidOrderSnapshot, matched against trimmed, uppercased values.
     */
    private val KnownOrderStatuses =
        setOf("CREATED", "PAYING", "PAID", "FULFILLED", "CLOSED", "FAILED", "REFUNDED")
    private val KnownGrantTypes =
        setOf("PAID_POINTS", "BONUS_POINTS", "GROWTH_VALUE", "ENTITLEMENT")
    private val KnownGrantSources = setOf("PRODUCT", "CAMPAIGN")
    private val KnownGrantApplyStatuses =
        setOf("PENDING", "APPLIED", "REVERSED", "CANCELED")

    fun rechargeTitle(): String = "时光点充值"

    fun benefitsTitle(): String = "权益中心"

    fun walletBalanceText(
        balanceName: String,
        totalTimePointsBalance: Int
    ): String {
        // Blank or whitespace-only names fall back to the default points label; the balance is
        // printed as given, negatives included.
        val normalizedName = balanceName.trim().ifBlank { "时光点" }
        return "${normalizedName}余额：$totalTimePointsBalance"
    }

    /**
     * Only GROWTH_VALUE, in any case and with surrounding spaces, is hidden; blank and unknown
     * types count as visible.
     */
    fun isUserVisibleGrantType(type: String): Boolean =
        !type.trim().equals("GROWTH_VALUE", ignoreCase = true)

    /**
     * Any provider other than the two app providers gets the generic payment label.
     */
    fun providerDisplayName(provider: String): String =
        when (provider.trim().uppercase(Locale.ROOT)) {
            "ALIPAY_APP" -> "支付宝"
            "WECHAT_APP" -> "微信"
            else -> "支付"
        }

    /**
     * Negative cents clamp to 0, and Locale.US forces a dot separator. E.g. ("cny ", 1999) gives
     * "19.99 元" and ("usd", 500) gives "USD 5.00".
     */
    fun amountText(currency: String, amountCents: Int): String {
        val amount = String.format(
            Locale.US,
            "%.2f",
            amountCents.coerceAtLeast(0) / 100.0
        )
        return when (currency.trim().uppercase(Locale.ROOT)) {
            "CNY" -> "$amount 元"
            else -> "${currency.trim().uppercase(Locale.ROOT)} $amount"
        }
    }

    fun paymentButtonText(provider: String, currency: String, amountCents: Int): String =
        "${providerDisplayName(provider)}支付 ${amountText(currency, amountCents)}"

    /**
     * Provider is uppercased and platform lowercased, but channel is only trimmed, so official_apk
     * must match case-sensitively.
     */
    fun androidPayableOffers(
        offers: List<BillingProductOffer>
    ): List<BillingProductOffer> =
        offers.filter { offer ->
            val provider = offer.provider.trim().uppercase(Locale.ROOT)
            val platform = offer.platform.trim().lowercase(Locale.ROOT)
            provider in AndroidPayProviders &&
                platform == AndroidPlatform &&
                offer.channel.trim() == AndroidOfficialChannel
        }

    /**
     * Returns null for a null or unavailable product, or when no payable offer matches. The final
     * provider match is exact and untrimmed, unlike the filter before it, so the provider must be
     * passed exactly as the offer stores it.
     */
    fun selectedAndroidOffer(
        product: BillingProduct?,
        provider: String?
    ): BillingProductOffer? =
        product
            ?.takeIf { it.available }
            ?.let { androidPayableOffers(it.offers) }
            ?.firstOrNull { it.provider == provider }

    /**
     * Keeps still-pending orders from Android app providers, then drops later entries with a
     * repeated orderId, keeping the first.
     */
    fun automaticPaymentOrders(orders: List<BillingRechargeOrder>): List<BillingRechargeOrder> =
        orders
            .filter { order ->
                order.provider.trim().uppercase(Locale.ROOT) in AndroidPayProviders &&
                    isOrderPending(order.status)
            }
            .distinctBy { it.orderId }

    /**
     * invalid_response is never retried, even with a 5xx status. Otherwise a retry is allowed for
     * billing_payment_unconfirmed, an unknown status, 408, 429 or any status ≥ 500. E.g. (404,
     * null) → false, (503, null) → true, (null, "invalid_response") → false.
     */
    fun canRetryAutomaticPayment(
        statusCode: Int?,
        errorCode: String?
    ): Boolean =
        errorCode != "invalid_response" && (
            errorCode == "billing_payment_unconfirmed" ||
                statusCode == null ||
                statusCode in setOf(408, 429) ||
                (statusCode ?: 0) >= 500
            )

    fun isRechargeFulfilled(status: String): Boolean =
        status.trim().uppercase(Locale.ROOT) == "FULFILLED"

    /**
     * Includes PAID, so a paid but unfulfilled order stays pending; isPaymentLaunchable below
     * leaves PAID out.
     */
    fun isOrderPending(status: String): Boolean =
        status.trim().uppercase(Locale.ROOT) in setOf("CREATED", "PAYING", "PAID")

    fun isPaymentLaunchable(status: String): Boolean =
        status.trim().uppercase(Locale.ROOT) in setOf("CREATED", "PAYING")

    /**
     * A cancel response counts only if it names the requested order and the server reports it
     * CLOSED.
     */
    fun isCanceledOrderConsistent(
        requestedOrderId: String,
        order: BillingRechargeOrder
    ): Boolean =
        order.orderId == requestedOrderId &&
            order.status.trim().uppercase(Locale.ROOT) == "CLOSED"

    /**
     * Compares only the id; the other checks in this object add validation on top of it.
     */
    fun isOrderQueryConsistent(
        requestedOrderId: String,
        order: BillingRechargeOrder
    ): Boolean = order.orderId == requestedOrderId

    /**
     * A recovered order must match the id and clientRequestId and pass structural validation. A
     * present payment must have the provider's type and every required payload key. When
     * expectedPaymentType is given, the payment type must equal it exactly, untrimmed. A null
     * payment passes.
     */
    fun isRecoveredOrderConsistent(
        requestedOrderId: String,
        expectedClientRequestId: String,
        order: BillingRechargeOrder,
        expectedPaymentType: String? = null
    ): Boolean {
        val payment = order.payment
        return isOrderQueryConsistent(requestedOrderId, order) &&
            order.clientRequestId == expectedClientRequestId &&
            isValidAndroidOrderSnapshot(order) &&
            (
                payment == null ||
                    (
                        hasExpectedPaymentType(order) &&
                            missingPaymentPayloadKeys(payment).isEmpty() &&
                            (expectedPaymentType == null || payment.type == expectedPaymentType)
                        )
                )
    }

    /**
     * A created order needs a server-assigned non-blank id and the request's clientRequestId, and
     * must agree with the request snapshot.
     */
    fun isCreatedOrderIdentityConsistent(
        request: BillingOrderRequest,
        order: BillingRechargeOrder
    ): Boolean =
        order.orderId.isNotBlank() &&
            order.clientRequestId == request.clientRequestId &&
            matchesOrderRequestSnapshot(request, order)

    fun isCancelPendingRecovery(stage: String): Boolean =
        stage.trim().uppercase(Locale.ROOT) == "CANCEL_PENDING"

    /**
     * CREATING and ORDER_READY allow replaying the original request. The disjoint set in
     * mustOnlyQueryOriginalOrder allows only querying. Stages in neither set return false from
     * both.
     */
    fun canReplayOriginalOrder(stage: String): Boolean =
        stage.trim().uppercase(Locale.ROOT) in setOf("CREATING", "ORDER_READY")

    fun mustOnlyQueryOriginalOrder(stage: String): Boolean =
        stage.trim().uppercase(Locale.ROOT) in setOf("SDK_LAUNCHED", "PAYMENT_UNKNOWN", "CANCEL_PENDING")

    /**
     * Only ORDER_READY may advance to SDK_LAUNCHED; any later or unknown stage is refused.
     */
    fun canTransitionToSdkLaunched(stage: String): Boolean =
        stage.trim().uppercase(Locale.ROOT) == "ORDER_READY"

    fun shouldSyncPaymentUnknown(status: String): Boolean =
        status.trim().uppercase(Locale.ROOT) in setOf("CREATED", "PAYING", "PAID")

    /**
     * Same three statuses as isOrderPending and shouldSyncPaymentUnknown.
     */
    fun shouldSyncBeforeCancel(status: String): Boolean =
        status.trim().uppercase(Locale.ROOT) in setOf("CREATED", "PAYING", "PAID")

    /**
     * Only billing_payment_unconfirmed lets cancellation proceed after a failed sync; null and
     * every other code return false.
     */
    fun canCancelAfterSyncFailure(errorCode: String?): Boolean =
        errorCode == "billing_payment_unconfirmed"

    /**
     * True only in ORDER_READY with a non-negative timestamp that is not in the future and at
     * least ttlMillis elapsed. E.g. with orderReadyAt 1,000 and now 1,801,000, 1,800,000 ms have
     * elapsed, so the payload is expired. A clock earlier than orderReadyAt never expires it.
     */
    fun isOrderReadyPayloadExpired(
        stage: String,
        orderReadyAt: Long?,
        nowMillis: Long,
        ttlMillis: Long = PaymentPayloadTtlMillis
    ): Boolean =
        stage.trim().uppercase(Locale.ROOT) == "ORDER_READY" &&
            orderReadyAt != null &&
            orderReadyAt >= 0 &&
            nowMillis >= orderReadyAt &&
            nowMillis - orderReadyAt >= ttlMillis

    /**
     * Unknown statuses fall back to an in-progress label instead of failing.
     */
    fun orderStatusText(status: String): String =
        when (status.trim().uppercase(Locale.ROOT)) {
            "FULFILLED" -> "已到账"
            "PAYING" -> "支付确认中"
            "PAID" -> "已支付，等待到账"
            "CLOSED" -> "已取消"
            "FAILED" -> "处理失败"
            "REFUNDED" -> "已退款"
            "CREATED" -> "待支付"
            else -> "处理中"
        }

    /**
     * GROWTH_VALUE and unknown types share the generic amount label. Entitlements show a name
     * resolved from the code instead of the amount.
     */
    fun productGrantText(grant: BillingCatalogGrant): String =
        when (grant.type.trim().uppercase(Locale.ROOT)) {
            "PAID_POINTS" -> "${grant.amount} 付费时光点"
            "BONUS_POINTS" -> "${grant.amount} 赠送时光点"
            "ENTITLEMENT" -> entitlementName(grant.code)
            "GROWTH_VALUE" -> "${grant.amount} 项权益"
            else -> "${grant.amount} 项权益"
        }

    fun productTypeDetailText(productType: String): String {
        val name = when (productType.trim().uppercase(Locale.ROOT)) {
            "TIME_POINTS" -> "时光点充值"
            "ENTITLEMENT" -> "权益包"
            else -> "其他商品"
        }
        return "商品类型：$name"
    }

    fun catalogGrantDetailText(
        grant: BillingCatalogGrant,
        source: String
    ): String = grantDetailText(grant.type, grant.code, grant.amount, source)

    fun orderGrantDetailText(grant: BillingOrderGrant): String =
        grantDetailText(grant.type, grant.code, grant.amount, grant.source)

    /**
     * Shared by catalog and order grants. A CAMPAIGN source, in any case, switches the prefix to
     * the campaign-gift label; every other source, including blank, gets the arrival label. Unlike
     * productGrantText, paid and bonus points share one points wording.
     */
    private fun grantDetailText(
        type: String,
        code: String?,
        amount: Int,
        source: String
    ): String {
        val prefix = if (source.trim().equals("CAMPAIGN", ignoreCase = true)) {
            "活动赠送"
        } else {
            "到账内容"
        }
        val item = when (type.trim().uppercase(Locale.ROOT)) {
            "PAID_POINTS", "BONUS_POINTS" -> "$amount 时光点"
            "ENTITLEMENT" -> entitlementName(code)
            else -> "$amount 项权益"
        }
        return "$prefix：$item"
    }

    fun campaignDetailText(displayName: String): String {
        val normalizedName = displayName.trim().ifBlank { "优惠活动" }
        return "活动：$normalizedName"
    }

    /**
     * Counts as the enhanced package only when the product is non-repeatable and has an
     * ENTITLEMENT grant with the enhanced code, compared exactly and case-sensitively. Returns the
     * amount of the first monthly image-quota benefit with long-term or permanent validity, or
     * null when there is none.
     */
    fun enhancedPackageMonthlyQuota(product: BillingProduct): Int? {
        val isEnhancedPackage = !product.repeatable &&
            product.grants.any {
                it.type == "ENTITLEMENT" &&
                    it.code == "entitlement.companion_enhanced"
            }
        if (!isEnhancedPackage) return null

        val quotaBenefit = product.guaranteedBenefits.firstOrNull {
            it.code == "image_ai_monthly_quota" &&
                it.periodType == "CALENDAR_MONTH" &&
                it.validityType in setOf("LONG_TERM", "PERMANENT")
        }
        return quotaBenefit?.amount
    }

    /**
     * Sums BONUS_POINTS, matched by exact type, across product and campaign grants. E.g. product
     * 100 plus campaign 50 gives 150; a null campaign adds nothing.
     */
    fun enhancedPackageBonusPoints(product: BillingProduct): Int =
        (product.grants + product.campaign?.grants.orEmpty())
            .filter { it.type == "BONUS_POINTS" }
            .sumOf { it.amount }

    /**
     * Returns null for any product that is not the enhanced package. With baseQuota 20 and
     * monthlyQuota 30 the second line reports a total of 50; with a null baseQuota it reports 30
     * extra. The gift line is added only when bonus points are positive.
     */
    fun enhancedPackageSummary(
        product: BillingProduct,
        baseQuota: Int?
    ): List<String>? {
        val monthlyQuota = enhancedPackageMonthlyQuota(product) ?: return null
        val giftedPoints = enhancedPackageBonusPoints(product)
        return buildList {
            add("一次购买，长期有效")
            add(
                baseQuota
                    ?.let { "每月共 ${it + monthlyQuota} 次图片识别" }
                    ?: "每月额外 $monthlyQuota 次图片识别"
            )
            add("支持批量识别并备注、全黑图片 AI 复核")
            if (giftedPoints > 0) add("本次开通赠送 $giftedPoints 时光点")
        }
    }

    /**
     * Only CALENDAR_MONTH adds the monthly prefix and only USES maps to the count unit. Every
     * validityType other than LONG_TERM, PERMANENT included, gets the generic validity wording.
     */
    fun guaranteedBenefitText(benefit: BillingGuaranteedBenefit): String {
        val period = if (benefit.periodType.equals("CALENDAR_MONTH", ignoreCase = true)) {
            "每月 "
        } else ""
        val unit = if (benefit.unit.equals("USES", ignoreCase = true)) "次" else "项"
        val carryOver = if (benefit.carryOver) "可结转" else "不结转"
        val duration = if (benefit.validityType.equals("LONG_TERM", ignoreCase = true)) {
            "长期有效"
        } else {
            "按有效期使用"
        }
        val name = benefit.displayName.trim().ifBlank { "保证权益" }
        return "$name：$period${benefit.amount} $unit，$carryOver，$duration"
    }

    /**
     * A known unavailableReason wins even when available is true. Otherwise the result is null for
     * available products and a generic label for unavailable ones.
     */
    fun productAvailabilityText(product: BillingProduct): String? =
        when (product.unavailableReason) {
            "ALREADY_OWNED" -> "已拥有"
            "REFUND_PENDING" -> "退款核对中，请联系客服"
            "PURCHASE_PENDING" -> "购买处理中"
            else -> if (product.available) null else "暂不可购买"
        }

    /**
     * Only the enhanced entitlement code gets a specific name; null and unknown codes get the
     * generic package name.
     */
    private fun entitlementName(code: String?): String =
        when (code?.trim()) {
            "entitlement.companion_enhanced" -> "时光相伴·增强权益包"
            else -> "权益包"
        }

    /**
     * Checks a newly created order against the product and offer the user chose. The display name
     * must match exactly, while type, provider and currency match case-insensitively. The payment
     * type must fit the provider, and every grant must still be PENDING.
     */
    fun matchesConfirmedCatalogOrder(
        order: BillingRechargeOrder,
        clientRequestId: String,
        product: BillingProduct,
        offer: BillingProductOffer
    ): Boolean {
        if (!isValidAndroidOrderSnapshot(order)) return false
        if (order.clientRequestId != clientRequestId) return false
        if (order.productDisplayName != product.displayName) return false
        if (!order.productType.equals(product.productType, ignoreCase = true)) return false
        if (!order.provider.equals(offer.provider, ignoreCase = true)) return false
        if (!order.currency.equals(offer.currency, ignoreCase = true)) return false
        if (order.amountCents != offer.amountCents) return false
        if (!hasExpectedPaymentType(order)) return false
        if (order.grants.any { !it.applyStatus.equals("PENDING", ignoreCase = true) }) return false

        // Grants are normalized, tagged PRODUCT or CAMPAIGN, sorted and compared as whole lists.
        // Sequence and applyStatus play no part, and a null code equals an empty one.
        val expectedProductGrants = product.grants.map { it.toSnapshot("PRODUCT") }
        val expectedGrants =
            expectedProductGrants +
                product.campaign?.grants.orEmpty().map { it.toSnapshot("CAMPAIGN") }
        val actualGrants = order.grants.map { it.toSnapshot() }.sorted()
        if (actualGrants != expectedGrants.sorted()) return false

        // Point totals come from PRODUCT grants only, so campaign bonus points are not expected in
        // order.bonusPoints. E.g. PRODUCT PAID_POINTS 600 with CAMPAIGN BONUS_POINTS 60 requires
        // points 600 and bonusPoints 0.
        val expectedPaidPoints = expectedProductGrants
            .filter { it.type == "PAID_POINTS" }
            .sumOf { it.amount }
        if (order.points != expectedPaidPoints) return false
        val expectedBonusPoints = expectedProductGrants
            .filter { it.type == "BONUS_POINTS" }
            .sumOf { it.amount }
        if (order.bonusPoints != expectedBonusPoints) return false

        // Capability codes are sorted and joined inside each snapshot, so their order in the
        // source list does not matter.
        val actualBenefits = order.guaranteedBenefits.map { it.toSnapshot() }.sorted()
        val expectedBenefits = product.guaranteedBenefits.map { it.toSnapshot() }.sorted()
        if (actualBenefits != expectedBenefits) return false

        // Campaign presence must agree. When both sides have one, the id, code, version and
        // display name must be exactly equal.
        return when {
            product.campaign == null -> order.campaign == null
            order.campaign == null -> false
            else ->
                order.campaign.campaignId == product.campaign.campaignId &&
                    order.campaign.code == product.campaign.code &&
                    order.campaign.version == product.campaign.version &&
                    order.campaign.displayName == product.campaign.displayName
        }
    }

    /**
     * Validates a request against the catalog before it is sent.
     */
    fun matchesOrderRequestCatalog(
        request: BillingOrderRequest,
        product: BillingProduct,
        offer: BillingProductOffer
    ): Boolean {
        if (request.offerId != offer.offerId) return false
        // The platform is lowercased but the channel is only trimmed, so the channel comparison is
        // case-sensitive.
        if (
            request.clientPlatform.trim().lowercase(Locale.ROOT) != AndroidPlatform ||
            request.clientChannel.trim() != AndroidOfficialChannel
        ) return false
        // Membership uses data-class equality, so a copy of the offer that differs in any field
        // fails.
        if (offer !in product.offers) return false
        // When the product has no campaign, both expected fields must be null.
        if (request.expectedCampaignId != product.campaign?.campaignId) return false
        return request.expectedCampaignVersion == product.campaign?.version
    }

    fun isAndroidOrderRequestPlacement(request: BillingOrderRequest): Boolean =
        request.clientPlatform.trim().lowercase(Locale.ROOT) == AndroidPlatform &&
            request.clientChannel.trim() == AndroidOfficialChannel

    /**
     * Apple orders are rejected here; only the two Android app providers pass.
     */
    fun isValidAndroidOrderSnapshot(order: BillingRechargeOrder): Boolean =
        isValidOrderSnapshot(order, AndroidPayProviders)

    /**
     * Unlike the request checks, both platform and channel are lowercased here.
     * android/official_apk allows the Android providers, ios/app_store allows only APPLE_IAP, and
     * any other placement is invalid.
     */
    fun isValidPendingOrder(pending: BillingPendingOrder): Boolean {
        val platform = pending.originalPlatform.trim().lowercase(Locale.ROOT)
        val channel = pending.originalChannel.trim().lowercase(Locale.ROOT)
        val knownProviders = when {
            platform == AndroidPlatform &&
                channel == AndroidOfficialChannel -> AndroidPayProviders
            platform == "ios" &&
                channel == "app_store" -> setOf("APPLE_IAP")
            else -> return false
        }
        if (!isValidOrderSnapshot(pending.order, knownProviders)) return false

        // Only still-pending ENTITLEMENT orders are kept; time-point orders and terminal statuses
        // fail.
        val status = pending.order.status.trim().uppercase(Locale.ROOT)
        val entitlementPending =
            status in setOf("CREATED", "PAYING", "PAID") &&
                pending.order.productType.equals("ENTITLEMENT", ignoreCase = true)
        if (!entitlementPending) return false

        // The retry flag must equal the placement. Android pending orders need a retry request,
        // and all others must have none.
        val isAndroid =
            platform == AndroidPlatform &&
                channel == AndroidOfficialChannel
        if (pending.canRetryOnCurrentPlacement != isAndroid) return false
        if (!isAndroid) return pending.retryRequest == null
        val retry = pending.retryRequest ?: return false
        // The retry must carry ids, reuse the order's clientRequestId, repeat the original
        // placement, and hold a well-formed campaign pair equal to the order's campaign; both are
        // null when the order has none.
        if (
            retry.offerId.isBlank() ||
            retry.clientRequestId.isBlank() ||
            retry.clientRequestId != pending.order.clientRequestId ||
            retry.clientPlatform.trim().lowercase(Locale.ROOT) != platform ||
            retry.clientChannel.trim().lowercase(Locale.ROOT) != channel ||
            !hasCampaignPair(retry)
        ) return false
        return retry.expectedCampaignId == pending.order.campaign?.campaignId &&
            retry.expectedCampaignVersion == pending.order.campaign?.version
    }

    /**
     * Requires non-blank request ids, an Android official placement with a case-sensitive channel,
     * a well-formed campaign pair, and a valid order with the same clientRequestId.
     */
    fun matchesOrderRequestSnapshot(
        request: BillingOrderRequest,
        order: BillingRechargeOrder
    ): Boolean {
        val launchable = isPaymentLaunchable(order.status)
        if (
            request.offerId.isBlank() ||
            request.clientRequestId.isBlank() ||
            !isAndroidOrderRequestPlacement(request) ||
            !hasCampaignPair(request) ||
            !isValidAndroidOrderSnapshot(order) ||
            request.clientRequestId != order.clientRequestId
        ) return false
        // A null order campaign requires both expected fields to be null.
        if (request.expectedCampaignId != order.campaign?.campaignId) return false
        if (request.expectedCampaignVersion != order.campaign?.version) return false
        // Only launchable orders (CREATED, PAYING) need every grant to be PENDING here; for other
        // statuses this step passes.
        return !launchable || order.grants.all {
            it.applyStatus.equals("PENDING", ignoreCase = true)
        }
    }

    /**
     * Fails at once without a retry request. Otherwise the pending order must be valid, retryable
     * here, and agree with its own stored request.
     */
    fun matchesPendingRetryContract(pending: BillingPendingOrder): Boolean {
        val retry = pending.retryRequest ?: return false
        return isValidPendingOrder(pending) &&
            pending.canRetryOnCurrentPlacement &&
            matchesOrderRequestSnapshot(retry, pending.order)
    }

    /**
     * Lets a CREATING recovery record with no order id take over a pending order when its stored
     * request equals the retry request and it has been idle long enough. E.g. with the default,
     * updatedAt 0 qualifies at now 1,800,000 but not at 1,799,999. A record updated after now
     * never qualifies.
     */
    fun canAdoptPendingOrderForCancellation(
        record: BillingRecoveryRecord,
        pending: BillingPendingOrder,
        nowMillis: Long,
        minimumAgeMillis: Long = PaymentPayloadTtlMillis
    ): Boolean {
        val retry = pending.retryRequest ?: return false
        return record.stage.trim().uppercase(Locale.ROOT) == "CREATING" &&
            record.orderId == null &&
            record.request == retry &&
            record.updatedAt >= 0 &&
            nowMillis >= record.updatedAt &&
            nowMillis - record.updatedAt >= minimumAgeMillis &&
            matchesPendingRetryContract(pending)
    }

    /**
     * Compares a fresh order with a previously confirmed one. The frozen facts must match, and
     * every confirmed grant must be PENDING. While the fresh order is launchable, its grants must
     * be PENDING and its payment type must fit the provider. If the confirmed order had a payment,
     * the fresh type must equal it exactly.
     */
    fun matchesPendingOrderSnapshot(
        order: BillingRechargeOrder,
        confirmedOrder: BillingRechargeOrder
    ): Boolean {
        val launchable = isPaymentLaunchable(order.status)
        if (!matchesFrozenOrderFacts(order, confirmedOrder)) return false
        if (
            launchable &&
            order.grants.any { !it.applyStatus.equals("PENDING", ignoreCase = true) }
        ) return false
        if (
            confirmedOrder.grants.any {
                !it.applyStatus.equals("PENDING", ignoreCase = true)
            }
        ) return false
        if (launchable && !hasExpectedPaymentType(order)) return false
        val confirmedPayment = confirmedOrder.payment
        if (
            launchable &&
            confirmedPayment != null &&
            order.payment?.type != confirmedPayment.type
        ) return false
        return true
    }

    /**
     * Facts that must not differ between two snapshots of one order. Status, payment and grant
     * apply statuses are not compared, so a CREATED snapshot can match a FULFILLED one.
     */
    fun matchesFrozenOrderFacts(
        order: BillingRechargeOrder,
        confirmedOrder: BillingRechargeOrder
    ): Boolean {
        if (
            !isValidAndroidOrderSnapshot(order) ||
            !isValidAndroidOrderSnapshot(confirmedOrder) ||
            order.orderId != confirmedOrder.orderId ||
            order.clientRequestId != confirmedOrder.clientRequestId ||
            order.outTradeNo != confirmedOrder.outTradeNo ||
            order.createdAt != confirmedOrder.createdAt ||
            order.productDisplayName != confirmedOrder.productDisplayName ||
            !order.productType.equals(confirmedOrder.productType, ignoreCase = true) ||
            !order.provider.equals(confirmedOrder.provider, ignoreCase = true) ||
            !order.currency.equals(confirmedOrder.currency, ignoreCase = true) ||
            order.amountCents != confirmedOrder.amountCents ||
            order.points != confirmedOrder.points ||
            order.bonusPoints != confirmedOrder.bonusPoints
        ) return false
        // Frozen snapshots keep the sequence, so renumbered grants no longer match. applyStatus is
        // left out, so applied grants still match pending ones.
        val actualGrants =
            order.grants.map { it.toFrozenSnapshot() }.sorted()
        val expectedGrants =
            confirmedOrder.grants.map { it.toFrozenSnapshot() }.sorted()
        if (actualGrants != expectedGrants) return false
        val actualBenefits =
            order.guaranteedBenefits.map { it.toSnapshot() }.sorted()
        val expectedBenefits =
            confirmedOrder.guaranteedBenefits.map { it.toSnapshot() }.sorted()
        if (actualBenefits != expectedBenefits) return false
        // Campaigns are compared as field lists with the version as text; null on one side matches
        // only null on the other.
        val actualCampaign =
            order.campaign?.let {
                listOf(it.campaignId, it.code, it.version.toString(), it.displayName)
            }
        val expectedCampaign =
            confirmedOrder.campaign?.let {
                listOf(it.campaignId, it.code, it.version.toString(), it.displayName)
            }
        return actualCampaign == expectedCampaign
    }

    /**
     * CREATED and PAYING are cancelled, PAID is synced instead of cancelled, and unknown statuses
     * are kept.
     */
    fun cancelPendingAction(status: String): BillingCancelPendingAction =
        when (status.trim().uppercase(Locale.ROOT)) {
            "CREATED", "PAYING" -> BillingCancelPendingAction.Cancel
            "PAID" -> BillingCancelPendingAction.Sync
            // Terminal statuses clear the pending order.
            "FULFILLED", "REFUNDED", "CLOSED", "FAILED" ->
                BillingCancelPendingAction.Clear
            else -> BillingCancelPendingAction.Keep
        }

    /**
     * Returns the keys the payment type requires whose values are missing or blank. The type is
     * trimmed but case-sensitive, and an unknown type requires nothing. E.g. alipay_order_string
     * with a blank orderString returns [orderString].
     */
    fun missingPaymentPayloadKeys(payment: BillingPaymentLaunch): List<String> =
        when (payment.type.trim()) {
            "alipay_order_string" -> listOf("orderString")
            "wechat_app_pay" -> listOf(
                "appId",
                "partnerId",
                "prepayId",
                "packageValue",
                "nonceStr",
                "timestamp",
                "sign"
            )
            "apple_iap" -> listOf("productId", "appAccountToken")
            else -> emptyList()
        }.filter { payment.payload[it].isNullOrBlank() }

    /**
     * Structural invariants of one server order, with the allowed providers supplied by the
     * caller.
     */
    private fun isValidOrderSnapshot(
        order: BillingRechargeOrder,
        knownProviders: Set<String>
    ): Boolean {
        val status = order.status.trim().uppercase(Locale.ROOT)
        val productType = order.productType.trim().uppercase(Locale.ROOT)
        val provider = order.provider.trim().uppercase(Locale.ROOT)
        val grants = order.grants
        // Sequences must be positive, unique and ascending in list order. E.g. [1, 2, 4] passes,
        // while [2, 1] or [1, 1] fails.
        val grantSequences = grants.map { it.sequence }
        // Summed as Long from PRODUCT grants only, so large Int amounts do not wrap. The sums must
        // equal order.points and order.bonusPoints exactly.
        val productPaidPoints = grants
            .filter {
                it.source.trim().uppercase(Locale.ROOT) == "PRODUCT" &&
                    it.type.trim().uppercase(Locale.ROOT) == "PAID_POINTS"
            }
            .sumOf { it.amount.toLong() }
        val productBonusPoints = grants
            .filter {
                it.source.trim().uppercase(Locale.ROOT) == "PRODUCT" &&
                    it.type.trim().uppercase(Locale.ROOT) == "BONUS_POINTS"
            }
            .sumOf { it.amount.toLong() }
        // Also needs at least one PRODUCT grant, and for ENTITLEMENT orders a PRODUCT grant of
        // type ENTITLEMENT.
        if (
            order.orderId.isBlank() ||
            order.clientRequestId.isBlank() ||
            order.productDisplayName.isBlank() ||
            order.outTradeNo.isBlank() ||
            provider !in knownProviders ||
            status !in KnownOrderStatuses ||
            order.amountCents <= 0 ||
            order.currency.isBlank() ||
            order.points < 0 ||
            order.bonusPoints < 0 ||
            productType !in setOf("TIME_POINTS", "ENTITLEMENT") ||
            order.createdAt < 0 ||
            grants.isEmpty() ||
            grantSequences.any { it <= 0 } ||
            grantSequences.distinct().size != grantSequences.size ||
            grantSequences != grantSequences.sorted() ||
            productPaidPoints != order.points.toLong() ||
            productBonusPoints != order.bonusPoints.toLong() ||
            grants.none {
                it.source.trim().uppercase(Locale.ROOT) == "PRODUCT"
            } ||
            (
                productType == "ENTITLEMENT" &&
                    grants.none {
                        it.source.trim().uppercase(Locale.ROOT) == "PRODUCT" &&
                        it.type.trim().uppercase(Locale.ROOT) == "ENTITLEMENT"
                    }
                )
        ) return false
        // Each grant needs a known type, source and apply status, and a positive amount. Grants of
        // a pending order must be PENDING. A non-null code must be non-blank, ENTITLEMENT grants
        // need a code, and CAMPAIGN grants need a campaign on the order.
        val grantsAreValid = grants.all { grant ->
            val type = grant.type.trim().uppercase(Locale.ROOT)
            val source = grant.source.trim().uppercase(Locale.ROOT)
            val applyStatus = grant.applyStatus.trim().uppercase(Locale.ROOT)
            type in KnownGrantTypes &&
                source in KnownGrantSources &&
                applyStatus in KnownGrantApplyStatuses &&
                (!isOrderPending(status) || applyStatus == "PENDING") &&
                grant.amount > 0 &&
                (grant.code == null || grant.code.isNotBlank()) &&
                (type != "ENTITLEMENT" || !grant.code.isNullOrBlank()) &&
                (source != "CAMPAIGN" || order.campaign != null)
        }
        if (!grantsAreValid) return false
        if (
            order.campaign == null &&
            grants.any { it.source.trim().equals("CAMPAIGN", ignoreCase = true) }
        ) return false
        // A present campaign needs a non-blank id, code and display name and a positive version.
        if (
            order.campaign != null &&
            (
                order.campaign.campaignId.isBlank() ||
                    order.campaign.code.isBlank() ||
                    order.campaign.version <= 0 ||
                    order.campaign.displayName.isBlank()
                )
        ) return false
        val benefits = order.guaranteedBenefits
        // Benefit codes must be unique within the order; a duplicate fails before the per-benefit
        // checks.
        if (benefits.map { it.code }.distinct().size != benefits.size) return false
        // capabilityCodes must be a non-empty list of distinct, non-blank codes.
        val benefitsAreValid = benefits.all { benefit ->
            benefit.code.isNotBlank() &&
                benefit.displayName.isNotBlank() &&
                benefit.amount > 0 &&
                benefit.unit.isNotBlank() &&
                benefit.capabilityFamily.isNotBlank() &&
                benefit.capabilityCodes.isNotEmpty() &&
                benefit.capabilityCodes.all(String::isNotBlank) &&
                benefit.capabilityCodes.distinct().size == benefit.capabilityCodes.size &&
                benefit.periodType.isNotBlank() &&
                benefit.timeZone.isNotBlank() &&
                benefit.validityType.isNotBlank()
        }
        if (!benefitsAreValid) return false
        val payment = order.payment
        // A missing payment passes. A present one needs the provider's type and every payload key.
        // For APPLE_IAP its appAccountToken must also equal the order id, trimmed and ignoring
        // case.
        return payment == null || (
            hasExpectedPaymentType(order) &&
                missingPaymentPayloadKeys(payment).isEmpty() &&
                (
                    provider != "APPLE_IAP" ||
                        payment.payload["appAccountToken"]
                            ?.trim()
                            ?.equals(order.orderId.trim(), ignoreCase = true) == true
                    )
            )
    }

    /**
     * The id and version must be both null or both set; when set, the id must be non-blank and the
     * version positive. E.g. (c1, 3) and (null, null) pass, while (c1, null) and (c1, 0) fail.
     */
    private fun hasCampaignPair(request: BillingOrderRequest): Boolean {
        val campaignId = request.expectedCampaignId
        val version = request.expectedCampaignVersion
        if ((campaignId == null) != (version == null)) return false
        if (campaignId != null) {
            if (campaignId.isBlank() || (version ?: 0) <= 0) return false
        }
        return true
    }

    /**
     * Each known provider accepts exactly one payment type. Unknown providers and a null payment
     * return false, and the type is trimmed but case-sensitive.
     */
    private fun hasExpectedPaymentType(order: BillingRechargeOrder): Boolean {
        val expectedType = when (order.provider.trim().uppercase(Locale.ROOT)) {
            "ALIPAY_APP" -> "alipay_order_string"
            "WECHAT_APP" -> "wechat_app_pay"
            "APPLE_IAP" -> "apple_iap"
            else -> return false
        }
        return order.payment?.type?.trim() == expectedType
    }

    /**
     * Backoff by attempt index: 0 → 1 s, 1 → 2 s, 2 → 5 s, 3 → 10 s, and 30 s for 4 and above and
     * for negative values.
     */
    fun automaticPaymentRetryDelayMillis(attempt: Int): Long =
        when (attempt) {
            0 -> 1_000L
            1 -> 2_000L
            2 -> 5_000L
            3 -> 10_000L
            else -> 30_000L
        }

    /**
     * Any one of an offer being created, an order syncing or a pending launch request counts as a
     * running flow.
     */
    fun paymentFlowInProgress(
        creatingOfferId: String?,
        syncingOrderId: String?,
        hasPaymentLaunchRequest: Boolean
    ): Boolean =
        creatingOfferId != null || syncingOrderId != null || hasPaymentLaunchRequest
}
