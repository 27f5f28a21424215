/*
 * Sorts a scanned QR payload into a Target that says how to open it: a URL to launch, a WeChat
 * code to hand over, a fallback web link, or a message when it cannot be opened. target trims and
 * bounds the input, parses it as a URI, then picks a builder by lowercased scheme; the three local
 * builders share the parsed uri, the scheme and the trimmed value.
 */
package com.soltevik.echotime.domain.rules

import java.net.URI
import java.net.URLEncoder

object PhotoQrRules {
    const val unsupported = "此二维码暂不支持直接打开"
    const val cannotOpen = "无法打开此二维码，请使用对应应用扫码"
    const val wechatOutdated = "当前微信版本不支持打开此二维码，请更新微信后重试"
    const val wechatMissing = "未安装微信，请先安装微信"
    const val wechatCannotOpen = "微信未能打开此二维码，请在微信内识别"

    /**
     * target fills either message alone, wechatCode, or url; fallbackUrl is set only for the
     * qr.alipay.com case, and label keeps its default when only message is set.
     */
    data class Target(
        val url: String? = null,
        val label: String = "二维码",
        val message: String? = null,
        val wechatCode: String? = null,
        val fallbackUrl: String? = null,
    )

    fun target(raw: String): Target {
        val value = raw.trim()
        /**
         * trim strips only the ends, so this rejects payloads over 8 KiB of UTF-8 and any with
         * inner whitespace or control characters; for example "a b" fails here.
         */
        if (
            value.toByteArray(Charsets.UTF_8).size > 8 * 1024 ||
            value.any { it.isWhitespace() || it.isISOControl() }
        ) {
            return Target(message = unsupported)
        }
        val uri = runCatching { URI(value) }.getOrNull() ?: return Target(message = unsupported)
        val scheme = uri.scheme?.lowercase() ?: return Target(message = unsupported)

        fun wechat(): Target {
            val code = value
            val host = uri.host ?: return Target(message = unsupported)
            if (
                host.isBlank() ||
                uri.userInfo != null ||
                uri.port != -1
            ) {
                return Target(message = unsupported)
            }
            return Target(
                label = if (scheme == "wxp") "微信二维码" else "微信付款码",
                wechatCode = code,
            )
        }
        fun web(): Target {
            val webHost = uri.host?.lowercase() ?: return Target(message = unsupported)
            if (webHost.isBlank() || uri.userInfo != null) {
                return Target(message = unsupported)
            }
            if (
                webHost == "qr.alipay.com" &&
                uri.port == -1
            ) {
                // Opens the code in the Alipay app, keeping the web link as fallback.
                val encoded = URLEncoder.encode(value, Charsets.UTF_8.name())
                    .replace("+", "%20")
                return Target(
                    url = "alipays://platformapi/startapp?saId=10000007&qrcode=$encoded",
                    label = "支付宝二维码",
                    fallbackUrl = value,
                )
            }
            if (
                webHost == "payapp.weixin.qq.com" &&
                uri.port == -1
            ) {
                return Target(label = "微信二维码", wechatCode = value)
            }
            return Target(
                url = value,
                label = when (webHost) {
                    "qr.alipay.com" -> "支付宝二维码"
                    "payapp.weixin.qq.com" -> "微信二维码"
                    else -> "网页二维码"
                },
            )
        }
        fun app(): Target {
            if (
                uri.host.isNullOrBlank() ||
                uri.rawSchemeSpecificPart?.startsWith("//") != true
            ) {
                return Target(message = unsupported)
            }
            return Target(
                url = value,
                label = when (scheme) {
                    "alipays", "alipay" -> "支付宝二维码"
                    "weixin" -> "微信二维码"
                    else -> "应用二维码"
                },
            )
        }

        return when (scheme) {
            "wxp" -> wechat()
            "weixin" -> if (uri.host.equals("wxpay", ignoreCase = true)) wechat() else app()
            "http", "https" -> web()
            "javascript", "data", "file", "content", "intent", "android-app", "about", "blob" ->
                Target(message = unsupported)
            else -> app()
        }
    }
}
