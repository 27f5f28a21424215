/*
 * Checks how the WeChat entry activities hand the SDK's responses to the app's callback buses.
 * wechatIntent packs a response into extras, lets MMessageActV2.send start the target activity and
 * takes that intent from Robolectric's record of started activities; start then builds and sets up
 * the activity with it. Each test first calls expect on a bus, then checks what await yields
 * within 500 ms and that the activity is finishing.
 */
package com.soltevik.echotime.wxapi

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.data.billing.WechatPayCallback
import com.soltevik.echotime.data.billing.WechatPayCallbackBus
import com.soltevik.echotime.data.qr.WechatQrCallback
import com.soltevik.echotime.data.qr.WechatQrCallbackBus
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXQRCodePay
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** WeChat answers through wxapi.*EntryActivity; the intents are built as WeChat does, with the SDK's own classes. */
@RunWith(RobolectricTestRunner::class)
class WechatEntryActivitiesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The intent WeChat sends back to [target] with [resp], through the SDK's MMessageActV2. */
    private fun wechatIntent(target: Class<out Activity>, resp: BaseResp? = null, extras: Bundle = Bundle()): Intent {
        // toBundle writes the response into extras; with no response the caller's extras go as
        // given, which is how the unknown-type test sets raw keys.
        resp?.toBundle(extras)
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token")
        val args = MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = target.name
            content = "weixin://sendresp?appid=wx-test"
            bundle = extras
        }
        assertTrue(MMessageActV2.send(app, args))
        // The intent is taken from what Robolectric recorded as started, not delivered; start
        // below launches the activity with it.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * setup takes the activity through create, start and resume, so it has handled the intent
     * before the bus is checked.
     */
    private fun <T : Activity> start(target: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(target, intent).setup().get()

    /**
     * errStr follows from the code, so -2 gives "msg--2", as the first test expects.
     */
    private fun payResp(code: Int, order: String) = PayResp().apply { errCode = code; errStr = "msg-$code"; transaction = order }

    /**
     * Null when nothing arrives within 500 ms, which is how the tests check that a response was
     * ignored.
     */
    private fun awaitPay(): WechatPayCallback? = runBlocking { withTimeoutOrNull(500) { WechatPayCallbackBus.await() } }

    @Test
    fun payResponseForTheExpectedOrderReachesTheBus() {
        // The app id and order given here match appid=wx-test in the intent's content and the
        // response's transaction.
        WechatPayCallbackBus.expect("wx-test", "order-1")
        val activity = start(WXPayEntryActivity::class.java, wechatIntent(WXPayEntryActivity::class.java, payResp(-2, "order-1")))

        assertEquals(WechatPayCallback(-2, "msg--2", "order-1"), awaitPay())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun payResponseForAnotherOrderIsIgnored() {
        WechatPayCallbackBus.expect("wx-test", "order-1")
        // Same app but another order: nothing reaches the waiter, yet the activity still finishes.
        val activity = start(WXPayEntryActivity::class.java, wechatIntent(WXPayEntryActivity::class.java, payResp(0, "order-0")))

        assertNull(awaitPay())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun responseOfAnUnknownTypeIsNotHandledAndFinishesAtOnce() {
        WechatPayCallbackBus.expect("wx-test", "order-1")
        val extras = Bundle().apply {
            // The test treats command type 999 as unknown; the other keys would otherwise describe
            // an answer for order-1.
            putInt("_wxapi_command_type", 999)
            putInt("_wxapi_baseresp_errcode", 0)
            putString("_wxapi_baseresp_transaction", "order-1")
        }
        val activity = start(WXPayEntryActivity::class.java, wechatIntent(WXPayEntryActivity::class.java, extras = extras))

        assertNull(awaitPay())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun qrCodeResponseReachesItsWaiter() {
        WechatQrCallbackBus.expect("qr-1")
        val resp = WXQRCodePay.Resp().apply { errCode = 0; transaction = "qr-1" }
        val activity = start(WXEntryActivity::class.java, wechatIntent(WXEntryActivity::class.java, resp))

        // The QR response sets no errStr, so the callback's message is null.
        assertEquals(WechatQrCallback(0, null, "qr-1"), runBlocking { withTimeoutOrNull(500) { WechatQrCallbackBus.await() } })
        assertTrue(activity.isFinishing)
    }
}
