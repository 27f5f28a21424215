/*
 * Drives 时光点充值 and 权益中心 in the full activity against the billing routes of StubServers. No payment
 * app is installed, so a recharge stays pending. The tests cover polling, the manual check,
 * cancel, an order settled while the account is being read, and a cancel left by an earlier run.
 * Server state is changed directly through setPoints, setEnhanced and setPaid.
 */
package com.soltevik.echotime.ui

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.TEST_PHONE
import com.soltevik.echotime.click
import com.soltevik.echotime.data.account.AccountApiClient
import com.soltevik.echotime.data.billing.BillingApiClient
import com.soltevik.echotime.data.billing.BillingRepository
import com.soltevik.echotime.domain.rules.AccountServerRules
import com.soltevik.echotime.passGates
import com.soltevik.echotime.waitFor
import com.sun.net.httpserver.HttpHandler
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

/** 时光点充值 and 权益中心 against the billing stand-in, on a device with no payment app. */
@RunWith(RobolectricTestRunner::class)
class BillingScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private fun open(storefront: String) {
        compose.click(hasText("我的"))
        compose.click(hasContentDescription(storefront))
    }

    /** Buys 60 时光点 with WeChat Pay, which is not installed: the order stays unpaid and is polled. */
    private fun buyWithWechat() {
        open("时光点充值")
        compose.click(hasContentDescription("60 时光点，微信支付 6.00 元"))
        compose.waitFor(hasText("未安装微信，无法使用微信支付。"))
        compose.waitFor(hasText("正在自动确认支付结果，请稍候。"))
        compose.waitFor(hasText("订单：60 时光点，6.00 元，微信，待支付"))
    }

    /**
     * The order id comes from the view model's current billingOrder. The !! fails the test when no
     * order is active.
     */
    private fun activeOrderId(): String =
        ViewModelProvider(compose.activity)[EchoTimeViewModel::class.java].state.value.billingOrder!!.orderId

    @Test
    fun aRechargeWithoutThePaymentAppStaysUnpaidAndIsCheckedWithTheServer() {
        compose.passGates()
        buyWithWechat()
        // A manual check on an unpaid order keeps it 待支付 and the automatic confirmation running.
        compose.click(hasContentDescription("核对支付结果"))
        compose.waitFor(hasText("订单：60 时光点，6.00 元，微信，待支付"))
        compose.waitFor(hasText("正在自动确认支付结果，请稍候。"))
    }

    @Test
    fun theWalletLedgerBenefitsAndEntitlementsComeFromTheServer() {
        compose.passGates()
        // Balance and package are set on the server after login, so 权益中心 has to read them from the
        // server when opened.
        StubServers.setPoints(TEST_PHONE, 120)
        StubServers.setEnhanced(TEST_PHONE)
        open("权益中心")
        compose.waitFor(hasText("时光点余额：120"))
        compose.waitFor(hasText("等级：新朋友"))
        compose.waitFor(hasText("每月 30 次图片识别"))
        compose.waitFor(hasText("已拥有"))
        compose.click(hasText("返回"))
        compose.click(hasContentDescription("时光点充值"))
        // The 120 set by setPoints appears in the recharge page's ledger as a TEST_ADJUSTMENT
        // entry.
        compose.waitFor(hasText("TEST_ADJUSTMENT：+120 时光点"))
    }

    @Test
    fun aPaymentTheServerConfirmsLaterIsPickedUpByThePolling() {
        compose.passGates()
        buyWithWechat()
        StubServers.setPaid(activeOrderId())
        // Advancing the main looper by one second lets the next poll run after setPaid, without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitFor(hasText("订单：60 时光点，6.00 元，微信，已到账"))
        compose.waitFor(hasText("时光点余额：66"))
    }

    @Test
    fun anOrderSettledWhileTheAccountIsReadIsReadAgain() {
        compose.passGates()
        buyWithWechat()
        // The storefront opened again reads the wallet, then its benefits answer waits until the order is settled.
        val asked = AtomicBoolean()
        val settled = CountDownLatch(1)
        @Suppress("UNCHECKED_CAST")
        val target = System.getProperties()["stubs.StubServers.handler"] as AtomicReference<HttpHandler>
        val standIn = target.get()
        target.set(HttpHandler { exchange ->
            if (exchange.requestURI.path == "/api/v1/billing/benefits" && !asked.getAndSet(true)) settled.await(30, TimeUnit.SECONDS)
            standIn.handle(exchange)
        })
        try {
            compose.click(hasText("返回"))
            compose.click(hasContentDescription("时光点充值"))
            // asked turns true once the held request arrives. The order is then paid and checked
            // while that account read is still in flight.
            compose.waitUntil(30_000) { compose.waitForIdle(); asked.get() }
            StubServers.setPaid(activeOrderId())
            compose.click(hasContentDescription("核对支付结果"))
            compose.waitFor(hasText("订单：60 时光点，6.00 元，微信，已到账"))
        } finally {
            settled.countDown()
            target.set(standIn)
        }
        // After the release, the held account read completes, and the balance must still come out
        // at 66.
        compose.waitFor(hasText("时光点余额：66"))
    }

    @Test
    fun aPendingOrderIsCancelled() {
        compose.passGates()
        buyWithWechat()
        compose.click(hasContentDescription("取消订单"))
        compose.waitFor(hasText("订单已关闭。"))
        compose.waitFor(hasText("订单：60 时光点，6.00 元，微信，已取消"))
    }

    @Test
    fun aCancelLeftUncheckedByAnEarlierRunIsFinishedWhenTheStorefrontOpens() {
        compose.passGates()
        // An earlier run stored the cancel intent of its order and ended before the server answered.
        val context = compose.activity.applicationContext
        // The order is created on the server and then only marked cancel-pending. Opening 权益中心
        // therefore has to finish the cancel itself.
        runBlocking(Dispatchers.IO) {
            val repository = BillingRepository(
                context,
                BillingApiClient(AccountServerRules.SERVER_BASE_URL),
                AccountApiClient(AccountServerRules.SERVER_BASE_URL),
            )
            val order = repository.createOrder("offer_enhanced_alipay", "earlier-run-request")
            repository.markCancelPending(order.orderId)
        }
        open("权益中心")
        compose.waitFor(hasText("订单已关闭。"))
        compose.waitFor(hasText("原订单已关闭。"))
    }
}
