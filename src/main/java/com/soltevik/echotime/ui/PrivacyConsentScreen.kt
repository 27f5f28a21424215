package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.ui.components.AccessibleTextButton

@Composable
fun PrivacyConsentScreen(onAccept: () -> Unit) {
    WindowAccessibilityTitle("欢迎使用听见时光")
    val uriHandler = LocalUriHandler.current
    // One slot shared by the link-failure hint and the decline notice; the latest action replaces
    // the earlier text, and null hides it.
    var message by remember { mutableStateOf<String?>(null) }

    // Shows a hint instead of crashing when no app can open the link.
    fun openDocument(url: String) {
        // A missing handler app surfaces as an exception from openUri, which is caught here.
        runCatching { uriHandler.openUri(url) }
            .onFailure { message = "暂时无法打开文档，请稍后重试或访问 docs.example。" }
    }

    // Padding comes after verticalScroll, so the inset scrolls with the content rather than
    // framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = "欢迎使用听见时光",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "在进入应用前，请阅读并同意用户协议和隐私政策。听见时光由示例科技有限公司运营，仅向年满14周岁的用户提供服务。",
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            text = "应用仅浏览您授权的照片和视频；备注、图集和影集保存在本机。账号、支付和 AI 功能在您使用时联网。AI 识别会上传您选择的图片或视频；上传内容及识别结果目前会保留在云端，用于查看历史、排查问题和质量检查，暂不自动清理。删除识别记录不会立即删除云端数据。",
            style = MaterialTheme.typography.bodyLarge,
        )
        // All four document links share this one style.
        val links = TextLinkStyles(
            style = SpanStyle(
                color = MaterialTheme.colorScheme.primary,
                textDecoration = TextDecoration.Underline,
            ),
        )
        val consentText = buildAnnotatedString {
            append("点击“同意并继续”，即表示您已年满14周岁，已阅读并同意")
            // Because a listener is supplied, it runs instead of the default URL opening, so every
            // click goes through openDocument. Each link's url appears twice and both copies must
            // stay identical.
            withLink(
                LinkAnnotation.Url(
                    url = "https://docs.example/terms.html",
                    styles = links,
                ) { openDocument("https://docs.example/terms.html") },
            ) { append("《用户协议》") }
            append("和")
            withLink(
                LinkAnnotation.Url(
                    url = "https://docs.example/privacy.html",
                    styles = links,
                ) { openDocument("https://docs.example/privacy.html") },
            ) { append("《隐私政策》") }
            append("。您也可以查看")
            withLink(
                LinkAnnotation.Url(
                    url = "https://docs.example/personal-information.html",
                    styles = links,
                ) { openDocument("https://docs.example/personal-information.html") },
            ) { append("《个人信息收集清单》") }
            append("和")
            withLink(
                LinkAnnotation.Url(
                    url = "https://docs.example/third-party-sharing.html",
                    styles = links,
                ) { openDocument("https://docs.example/third-party-sharing.html") },
            ) { append("《第三方信息共享清单》") }
            append("。")
        }
        Text(text = consentText, style = MaterialTheme.typography.bodyLarge)
        message?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.fillMaxWidth()) }
        // onAccept is reached only from this button; nothing else on the screen leaves it.
        AccessibleTextButton(
            text = "同意并继续",
            contentDescription = "同意并继续",
            onClick = onAccept,
            modifier = Modifier.fillMaxWidth(),
        )
        // Declining only shows a notice and never calls onAccept, so the user stays on this
        // screen.
        TextButton(
            onClick = { message = "暂不同意时不会进入主程序，也不会读取媒体、恢复账号或发起联网请求。" },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("暂不同意") }
    }
}
