/*
 * Receives WeChat pay callbacks: each intent goes to an SDK instance built with the app id from
 * WechatPayCallbackBus.expectedAppId() when that is non-null. onReq only finishes. onResp passes
 * the response to dispatchWechatPaymentOrQrResponse, then finishes even if that throws.
 */
package com.soltevik.echotime.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.soltevik.echotime.data.billing.WechatPayCallbackBus

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleWechatIntent(intent)
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        try {
            dispatchWechatPaymentOrQrResponse(this, resp)
        } finally {
            finish()
        }
    }

    private fun handleWechatIntent(intent: Intent) {
        // An exception while creating the API or handling the intent becomes false, which finishes
        // the activity at once.
        val handled = runCatching {
            WXAPIFactory.createWXAPI(
                this,
                WechatPayCallbackBus.expectedAppId() ?: "YOUR_WECHAT_APP_ID",
                true
            ).handleIntent(intent, this)
        }.getOrDefault(false)
        if (WXPayEntryRules.shouldFinishImmediately(handled)) {
            finish()
        }
    }
}
