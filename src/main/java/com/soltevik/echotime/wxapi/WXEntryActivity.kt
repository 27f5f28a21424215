/*
 * Receives WeChat callbacks delivered by intent: each intent, whether it starts the activity or
 * arrives at an existing one, goes to the SDK's handleIntent, which calls back onReq or onResp
 * here. A response goes to handleWechatQrResponse. onReq, onResp and an undelivered intent each
 * finish the activity.
 */
package com.soltevik.echotime.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.soltevik.echotime.data.qr.handleWechatQrResponse

/**
 * 微信回调入口：
 * - 保留 onReq/onResp 回调
 * - 微信返回后及时结束，避免 Activity 悬挂
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the intent being handled.
        setIntent(intent)
        handle(intent)
    }

    override fun onReq(req: BaseReq) {
        // Echo Time 不处理微信侧请求，统一结束即可。
        finish()
    }

    override fun onResp(resp: BaseResp) {
        try {
            handleWechatQrResponse(this, resp)
        } finally {
            finish()
        }
    }

    private fun handle(intent: Intent) {
        val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        try {
            // An SDK exception counts as not delivered, so the activity finishes instead of
            // crashing.
            val delivered = runCatching { api.handleIntent(intent, this) }.getOrDefault(false)
            if (!delivered) {
                finish()
            }
        } finally {
            api.detach()
        }
    }
}
