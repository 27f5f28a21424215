/*
 * Routes one WeChat response. Every response goes to the QR handler first. Only pay responses are
 * also published on WechatPayCallbackBus, with their code, message and transaction.
 */
@file:JvmName("WXPayEntryActivityKt")

package com.soltevik.echotime.wxapi

import android.content.Context
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.soltevik.echotime.data.billing.WechatPayCallback
import com.soltevik.echotime.data.billing.WechatPayCallbackBus
import com.soltevik.echotime.data.qr.handleWechatQrResponse

internal fun dispatchWechatPaymentOrQrResponse(context: Context, resp: BaseResp) {
    handleWechatQrResponse(context, resp)
    // A response of any other type stops after the QR handler.
    if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
        WechatPayCallbackBus.emit(
            WechatPayCallback(
                errCode = resp.errCode,
                errStr = resp.errStr,
                transaction = resp.transaction
            )
        )
    }
}
