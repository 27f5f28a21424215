/*
 * Starts payment for a recharge order in the Alipay or WeChat app and turns the outcome into a
 * BillingLocalPaymentResult. `launch` wraps `launchInternal`, which rejects an absent or
 * incomplete payment payload and then dispatches on the trimmed payment type. Alipay runs on the
 * IO dispatcher; WeChat sends a request and then suspends on WechatPayCallbackBus.
 */
package com.soltevik.echotime.data.billing

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.soltevik.echotime.domain.rules.BillingRules
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object AndroidBillingPaymentLauncher {
    suspend fun launch(
        activity: Activity,
        order: BillingRechargeOrder,
    ): BillingLocalPaymentResult = try {
        launchInternal(activity, order)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Throwable) {
        BillingLocalPaymentResult(
            provider = order.provider,
            status = null,
            memo = "支付调起结果暂不确定，正在查询服务端订单状态。",
            retryable = true,
        )
    }

    private suspend fun launchInternal(
        activity: Activity,
        order: BillingRechargeOrder,
    ): BillingLocalPaymentResult {
        val payment = order.payment
            ?: return BillingLocalPaymentResult(
                provider = order.provider,
                status = null,
                memo = "支付参数缺失。",
                retryable = false,
                failed = true,
            )
        // The getValue calls below depend on this check. If a key were still absent, getValue
        // would throw, and launch would turn that into the retryable unknown result.
        val missing = BillingRules.missingPaymentPayloadKeys(payment)
        if (missing.isNotEmpty()) {
            return BillingLocalPaymentResult(
                provider = order.provider,
                status = null,
                memo = "支付参数异常，请稍后重试。",
                retryable = false,
                failed = true,
            )
        }
        // Trimming lets a type with surrounding whitespace still match. Any other value gets a
        // non-retryable failure.
        return when (payment.type.trim()) {
            "alipay_order_string" -> launchAlipay(activity, payment.payload.getValue("orderString"))
            "wechat_app_pay" -> launchWechat(
                activity = activity,
                orderNo = order.orderId,
                payload = payment.payload,
            )
            else -> BillingLocalPaymentResult(
                provider = order.provider,
                status = null,
                memo = "当前支付方式暂不支持。",
                retryable = false,
                failed = true,
            )
        }
    }

    private suspend fun launchAlipay(
        activity: Activity,
        orderString: String,
    ): BillingLocalPaymentResult = withContext(Dispatchers.IO) {
        // payV2 blocks until Alipay returns, which is why it runs on Dispatchers.IO. Its result
        // map is read by key. For example, resultStatus "6001" sets cancelled, and every status is
        // passed through as is.
        val result = PayTask(activity).payV2(orderString, true)
        BillingLocalPaymentResult(
            provider = "ALIPAY_APP",
            status = result["resultStatus"],
            memo = result["memo"],
            cancelled = result["resultStatus"] == "6001",
        )
    }

    private suspend fun launchWechat(
        activity: Activity,
        orderNo: String,
        payload: Map<String, String>,
    ): BillingLocalPaymentResult {
        val appId = payload.getValue("appId")
        // This is called before the install check and before sendReq, so it also runs on the paths
        // that return early.
        WechatPayCallbackBus.expect(appId, orderNo)
        val api = WXAPIFactory.createWXAPI(activity, appId, true)
        api.registerApp(appId)
        if (!api.isWXAppInstalled) {
            return BillingLocalPaymentResult(
                provider = "WECHAT_APP",
                status = null,
                memo = "未安装微信，无法使用微信支付。",
                retryable = false,
                failed = true,
            )
        }
        val request = PayReq().apply {
            this.appId = appId
            partnerId = payload.getValue("partnerId")
            prepayId = payload.getValue("prepayId")
            packageValue = payload.getValue("packageValue")
            nonceStr = payload.getValue("nonceStr")
            timeStamp = payload.getValue("timestamp")
            sign = payload.getValue("sign")
            // The order number travels with the request as its transaction.
            transaction = orderNo
        }
        if (!api.sendReq(request)) {
            return BillingLocalPaymentResult(
                provider = "WECHAT_APP",
                status = null,
                memo = "无法调起微信支付，请稍后重试。",
                retryable = false,
                failed = true,
            )
        }
        // Wait up to five minutes for the WeChat SDK callback; null on timeout.
        val callback = withTimeoutOrNull(5 * 60 * 1000L) { WechatPayCallbackBus.await() }
        // On timeout, callback is null, so status is null and the fallback memo is used. A
        // callback with errCode 0 gives status "0" and cancelled false. Only errCode -2 counts as
        // cancelled.
        return BillingLocalPaymentResult(
            provider = "WECHAT_APP",
            status = callback?.errCode?.toString(),
            memo = callback?.errStr?.takeIf(String::isNotBlank) ?: "已返回听见时光，正在确认支付结果。",
            cancelled = callback?.errCode == -2,
        )
    }
}
