/*
 * Drives BillingRepository through order creation, marking the payment SDK as launched, cancel
 * reconciliation and payment-unknown reconciliation against the servers StubServers starts. It
 * reads the recovery records the repository writes through the same BillingRecoveryStore. Before
 * each test, login resets the servers and signs in, giving userId, which stages() uses to list the
 * stage of each stored record. StubServers.setPaid marks an order paid on the server between
 * steps, so a later reconciliation finds it paid.
 */
package com.soltevik.echotime.data.billing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.data.account.AccountApiClient
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountRepository
import com.soltevik.echotime.domain.rules.AccountServerRules
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/** The order and recovery error paths of BillingRepository against the billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class BillingRecoveryStandInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val phone = "13800138002"
    /**
     * Passed to the repository as recoveryStore, so records the repository saves are visible to
     * stages() and store.loadAll here.
     */
    private val store = BillingRecoveryStore(context)
    private val repository = BillingRepository(
        context,
        BillingApiClient(AccountServerRules.SERVER_BASE_URL),
        AccountApiClient(AccountServerRules.SERVER_BASE_URL),
        recoveryStore = store,
    )
    /**
     * Set by login, because records are loaded per user.
     */
    private lateinit var userId: String

    // Cleared records are remembered for the process, so every test names its own requests.
    private val first = "request-${UUID.randomUUID()}"

    @Before
    fun login() = runBlocking {
        StubServers.start()
        StubServers.reset()
        val accounts = AccountRepository(context, AccountApiClient(AccountServerRules.SERVER_BASE_URL))
        accounts.requestSms(phone)
        userId = accounts.loginWithSms(phone, StubServers.smsCode(phone)!!, "Robolectric", "1.0.108").userId
    }

    /**
     * Runs a suspend call and returns the AccountApiException it must throw. The test fails if the
     * call throws nothing or throws another type.
     */
    private fun failure(block: suspend () -> Unit): AccountApiException =
        assertThrows(AccountApiException::class.java) { runBlocking { block() } }

    private fun stages() = store.loadAll(userId).map { it.stage }

    @Test
    fun anOrderTheServerRefusesLeavesNoRecordWhileTheFirstStaysReady() = runBlocking {
        repository.createOrder("offer_enhanced_wechat", first)
        // While the first order is pending, a second order is refused with
        // billing_purchase_pending, and no record is written for it.
        assertEquals("billing_purchase_pending", failure { repository.createOrder("offer_enhanced_alipay", "$first-2") }.errorCode)
        assertEquals(listOf("ORDER_READY"), stages())
        // The single record is still the first request's.
        assertEquals(first, store.loadAll(userId).single().request.clientRequestId)
    }

    @Test
    fun anOrderWhosePaymentOpenedIsOnlyQueriedNeverReplayed() = runBlocking {
        val order = repository.createOrder("offer_points_60_alipay", first)
        // Marking the payment SDK as launched moves the record to SDK_LAUNCHED, and from then on
        // retryOrder refuses to replay the request.
        assertTrue(repository.markPaymentSdkLaunched(order.orderId))
        val request = store.loadAll(userId).single().request
        assertEquals("billing_recovery_query_only", failure { repository.retryOrder(request) }.errorCode)
        // Unpaid: the record is kept, query-only, for the next check.
        assertEquals("billing_payment_unconfirmed", failure { repository.reconcilePaymentUnknown(order.orderId) }.errorCode)
        // The record stays at SDK_LAUNCHED after the unconfirmed check.
        assertEquals(listOf("SDK_LAUNCHED"), stages())
        StubServers.setPaid(order.orderId)
        // Once the server has the order as paid, reconciling fulfils it and removes its record.
        assertEquals("FULFILLED", repository.reconcilePaymentUnknown(order.orderId).status)
        assertEquals(emptyList<String>(), stages())
        // The wallet shows 66 time points after fulfilment.
        assertEquals(66, repository.wallet().totalTimePointsBalance)
    }

    @Test
    fun anOrderWithoutItsRecordIsNotTouched() {
        // ord_none has no record, so both calls fail with billing_recovery_missing.
        assertEquals("billing_recovery_missing", failure { repository.markPaymentUnknown("ord_none") }.errorCode)
        assertEquals("billing_recovery_missing", failure { repository.reconcileCancelPending("ord_none") }.errorCode)
    }

    @Test
    fun aRecordOfAnOrderTheServerDoesNotKnowIsDroppedOnRecovery() = runBlocking {
        val order = repository.createOrder("offer_points_60_wechat", first)
        val request = BillingOrderRequest("offer_points_60_wechat", "android", "official_apk", "$first-lost", null, null)
        // A record for ord_lost, an order id that was never created on the server, is saved
        // directly at PAYMENT_UNKNOWN.
        store.save(BillingRecoveryRecord(userId, "ord_lost", request, "wechat_app_pay", 1, "PAYMENT_UNKNOWN"))
        // recoveredPurchases returns only the real order and drops the lost record, leaving the
        // real order's ORDER_READY record.
        assertEquals(listOf(order.orderId), repository.recoveredPurchases().map { it.orderId })
        assertEquals(listOf("ORDER_READY"), stages())
    }

    @Test
    fun aCancelOfAnOrderPaidMeanwhileFulfilsItInstead() = runBlocking {
        val order = repository.createOrder("offer_points_60_wechat", first)
        // Cancel is marked pending before the payment lands, so reconcileCancelPending finds the
        // order paid and fulfils it instead of cancelling, which removes its record.
        repository.markCancelPending(order.orderId)
        StubServers.setPaid(order.orderId)
        assertEquals("FULFILLED", repository.reconcileCancelPending(order.orderId).status)
        assertEquals(emptyList<String>(), stages())
    }
}
