/*
 * Checks BillingRules and BillingAccountRules. They decide which Android recharge offers can be
 * paid, whether a server order matches the offer that was confirmed, and how pending payments are
 * polled, retried, cancelled or expired. They also decide whether an account operation's error
 * still applies. The fixtures are one product with WeChat and Alipay offers plus iOS and web
 * copies, and an order whose provider selects its payment launch payload.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.data.billing.BillingCatalogGrant
import com.soltevik.echotime.data.billing.BillingOrderGrant
import com.soltevik.echotime.data.billing.BillingPaymentLaunch
import com.soltevik.echotime.data.billing.BillingProduct
import com.soltevik.echotime.data.billing.BillingProductOffer
import com.soltevik.echotime.data.billing.BillingRechargeOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingRulesTest {
    private val wechat = BillingProductOffer("o-wx", "WECHAT_APP", "android", "official_apk", null, "CNY", 600)
    private val alipay = BillingProductOffer("o-ali", "ALIPAY_APP", "android", "official_apk", null, "CNY", 600)
    /**
     * The grants are 60 paid and 6 bonus points. The last two offers differ from the first two
     * only in their ios platform or web channel.
     */
    private val product = BillingProduct(
        productId = "p60", productCode = "time_points_60", displayName = "60 时光点",
        grants = listOf(BillingCatalogGrant("PAID_POINTS", null, 60), BillingCatalogGrant("BONUS_POINTS", null, 6)),
        offers = listOf(wechat, alipay, wechat.copy(offerId = "o-ios", platform = "ios"), alipay.copy(offerId = "o-web", channel = "web")),
    )

    /**
     * By default the order is CREATED through WeChat, 600 cents for 60 points, with both grants
     * PENDING.
     */
    private fun order(
        status: String = "CREATED",
        provider: String = "WECHAT_APP",
        points: Int = 60,
        applyStatus: String = "PENDING",
        amountCents: Int = 600,
    ) = BillingRechargeOrder(
        orderId = "ord-1", clientRequestId = "req-1", productDisplayName = "60 时光点", provider = provider,
        status = status, outTradeNo = "ET1", amountCents = amountCents, currency = "CNY", points = points, bonusPoints = 6,
        productType = "TIME_POINTS",
        grants = listOf(
            BillingOrderGrant(1, "PAID_POINTS", null, 60, "PRODUCT", applyStatus),
            BillingOrderGrant(2, "BONUS_POINTS", null, 6, "PRODUCT", applyStatus),
        ),
        guaranteedBenefits = emptyList(), campaign = null,
        payment = if (provider == "WECHAT_APP") {
            // A WeChat order carries seven launch parameters, each set to "x". Any other provider
            // gets an Alipay order string.
            BillingPaymentLaunch(
                "wechat_app_pay",
                listOf("appId", "partnerId", "prepayId", "packageValue", "nonceStr", "timestamp", "sign").associateWith { "x" },
                null,
            )
        } else BillingPaymentLaunch("alipay_order_string", mapOf("orderString" to "x"), null),
        createdAt = 1, paidAt = null, fulfilledAt = null,
    )

    @Test
    fun onlyAndroidOfficialOffersOfAnAvailableProductCanBePaid() {
        // Only the android official_apk offers remain, in catalogue order.
        assertEquals(listOf(wechat, alipay), BillingRules.androidPayableOffers(product.offers))
        assertEquals(alipay, BillingRules.selectedAndroidOffer(product, "ALIPAY_APP"))
        // An unavailable product yields no offer, even for a method it lists.
        val owned = product.copy(available = false, unavailableReason = "ALREADY_OWNED")
        assertNull(BillingRules.selectedAndroidOffer(owned, "ALIPAY_APP"))
        assertEquals("已拥有", BillingRules.productAvailabilityText(owned))
        // Cents are shown with two decimals, so 600 becomes 6.00.
        assertEquals("微信支付 6.00 元", BillingRules.paymentButtonText("WECHAT_APP", "CNY", 600))
    }

    @Test
    fun theOrderMustBeWhatTheCatalogOffered() {
        // Amount, provider and client request id must all agree with the confirmed offer, and
        // changing any one of them fails.
        assertTrue(BillingRules.matchesConfirmedCatalogOrder(order(), "req-1", product, wechat))
        assertFalse(BillingRules.matchesConfirmedCatalogOrder(order(amountCents = 1), "req-1", product, wechat))
        assertFalse(BillingRules.matchesConfirmedCatalogOrder(order(provider = "ALIPAY_APP"), "req-1", product, wechat))
        assertFalse(BillingRules.matchesConfirmedCatalogOrder(order(), "req-2", product, wechat))
        // Points that disagree with the grants make the snapshot itself invalid.
        assertFalse(BillingRules.isValidAndroidOrderSnapshot(order(points = 61)))
        // A pending order whose grants were already applied is inconsistent.
        assertFalse(BillingRules.isValidAndroidOrderSnapshot(order(applyStatus = "APPLIED")))
        // A fulfilled order with applied grants is consistent.
        assertTrue(BillingRules.isValidAndroidOrderSnapshot(order(status = "FULFILLED", applyStatus = "APPLIED")))
    }

    @Test
    fun automaticReconciliationPollsPendingOrdersAndRetriesOnlyTransientErrors() {
        // The two copies of ord-1 collapse into one, and the fulfilled ord-2 is not polled.
        val orders = listOf(order(), order(), order(status = "FULFILLED", applyStatus = "APPLIED").copy(orderId = "ord-2"))
        assertEquals(listOf("ord-1"), BillingRules.automaticPaymentOrders(orders).map { it.orderId })
        // Unconfirmed payment, a missing code and status, rate limiting and an upstream error are
        // retried. A 503 with invalid_response and a 404 are not.
        assertTrue(BillingRules.canRetryAutomaticPayment(409, "billing_payment_unconfirmed"))
        assertTrue(BillingRules.canRetryAutomaticPayment(null, null))
        assertTrue(BillingRules.canRetryAutomaticPayment(429, "rate_limited"))
        assertTrue(BillingRules.canRetryAutomaticPayment(503, "upstream_error"))
        assertFalse(BillingRules.canRetryAutomaticPayment(503, "invalid_response"))
        assertFalse(BillingRules.canRetryAutomaticPayment(404, "billing_order_not_found"))
        // Retry indices 0 to 5 wait 1, 2, 5 and 10 seconds, then 30 seconds at indices 4 and 5.
        assertEquals(
            listOf(1_000L, 2_000L, 5_000L, 10_000L, 30_000L, 30_000L),
            (0..5).map(BillingRules::automaticPaymentRetryDelayMillis),
        )
    }

    @Test
    fun aCancelSyncsFirstAndOnlyAnUnconfirmedPaymentMayBeCancelled() {
        // The status is trimmed and case-folded. Paying is cancelled, PAID is synced first, CLOSED
        // is cleared and an unknown status is kept.
        assertEquals(BillingCancelPendingAction.Cancel, BillingRules.cancelPendingAction(" paying "))
        assertEquals(BillingCancelPendingAction.Sync, BillingRules.cancelPendingAction("PAID"))
        assertEquals(BillingCancelPendingAction.Clear, BillingRules.cancelPendingAction("CLOSED"))
        assertEquals(BillingCancelPendingAction.Keep, BillingRules.cancelPendingAction("UNKNOWN"))
        // After a failed sync, the unconfirmed-payment error allows a cancel, but a null error
        // does not.
        assertTrue(BillingRules.canCancelAfterSyncFailure("billing_payment_unconfirmed"))
        assertFalse(BillingRules.canCancelAfterSyncFailure(null))
    }

    @Test
    fun anOrderReadyPayloadExpiresAfterThirtyMinutes() {
        // A payload created at 1_000 is still valid at 1_800_999 and expires at 1_801_000, exactly
        // 1_800_000 ms (30 minutes) later.
        assertFalse(BillingRules.isOrderReadyPayloadExpired("ORDER_READY", 1_000, 1_800_999))
        assertTrue(BillingRules.isOrderReadyPayloadExpired("ORDER_READY", 1_000, 1_801_000))
        // SDK_LAUNCHED does not expire even much later, and a time before creation is not expired.
        assertFalse(BillingRules.isOrderReadyPayloadExpired("SDK_LAUNCHED", 1_000, 9_999_999))
        assertFalse(BillingRules.isOrderReadyPayloadExpired("ORDER_READY", 5_000, 1_000))
    }

    @Test
    fun anOperationOfAnotherAccountOrGenerationIsIgnored() {
        // The scope is u1, d1 and generation 2, so a call with generation 3 is no longer current.
        val scope = BillingAccountOperationScope("u1", "d1", 2)
        assertTrue(BillingAccountRules.isCurrent(scope, "u1", "d1", 2))
        assertFalse(BillingAccountRules.isCurrent(scope, "u1", "d1", 3))
        // Only the user, changed and clear vary; the fifth argument stays false.
        fun action(user: String?, changed: Boolean, clear: Boolean) =
            BillingAccountRules.errorAction(scope, user, "d1", 2, false, changed, clear)
        // Another user's error, or one that arrives after a change, is ignored. Otherwise clear
        // decides between clearing the local session and showing the error.
        assertEquals(BillingAccountErrorAction.Ignore, action("u2", changed = false, clear = true))
        assertEquals(BillingAccountErrorAction.Ignore, action("u1", changed = true, clear = true))
        assertEquals(BillingAccountErrorAction.ClearLocalSession, action("u1", changed = false, clear = true))
        assertEquals(BillingAccountErrorAction.ShowError, action("u1", changed = false, clear = false))
    }
}
