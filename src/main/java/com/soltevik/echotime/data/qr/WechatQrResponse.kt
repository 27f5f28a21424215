package com.soltevik.echotime.data.qr

import android.content.Context
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import kotlinx.coroutines.channels.Channel

/**
 * WeChat's answer to opening a QR code found in a photo (WXQRCodePay); errCode 0 means WeChat
 * opened the code.
 */
data class WechatQrCallback(
    val errCode: Int,
    val errStr: String?,
    val transaction: String?
)

/**
 * Hands the answer to whoever sent the request and waits for it, as WechatPayCallbackBus does for
 * payments.
 */
object WechatQrCallbackBus {
    @Volatile private var transaction: String? = null
    /**
     * Capacity one: a second callback is dropped while one is pending.
     */
    private val callbacks = Channel<WechatQrCallback>(1)

    // Drops any stale callback before waiting for the answer to a new request.
    @Synchronized
    fun expect(nextTransaction: String) {
        while (callbacks.tryReceive().isSuccess) Unit
        transaction = nextTransaction
    }

    @Synchronized
    fun emit(callback: WechatQrCallback) {
        // Answers to any other request are ignored.
        if (callback.transaction == transaction) callbacks.trySend(callback)
    }

    suspend fun await(): WechatQrCallback = callbacks.receive()
}

/**
 * Called by the WeChat callback activities with every response; only QR-code responses are taken.
 */
@Suppress("UNUSED_PARAMETER")
fun handleWechatQrResponse(context: Context, resp: BaseResp) {
    if (resp.type != ConstantsAPI.COMMAND_OPEN_QRCODE_PAY) return
    WechatQrCallbackBus.emit(WechatQrCallback(resp.errCode, resp.errStr, resp.transaction))
}
