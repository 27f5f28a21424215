/*
 * Reads the QR codes in a photo and opens what they point to. PhotoQrButton decodes the photo's
 * content Uri on the IO dispatcher and maps each decoded code to a PhotoQrRules.Target. With one
 * target it opens that target at once; with several it stores them in choices, which shows a
 * picker dialog. openPhotoQrTarget sends a target to a posted message, to WeChat through
 * openWechatQr, or to an ACTION_VIEW intent through viewUrl. openWechatQr registers its
 * transaction with WechatQrCallbackBus before it sends the request, then suspends until the answer
 * comes or five minutes pass.
 */
package com.soltevik.echotime.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.soltevik.echotime.data.qr.PhotoQrDecoder
import com.soltevik.echotime.data.qr.WechatQrCallbackBus
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.PhotoQrRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXQRCodePay
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 识别二维码 of the photo detail: reads the QR codes of the photo and opens the one found, or lets
 * the user choose (选择要打开的二维码) when there are several.
 */
@Composable
internal fun PhotoQrButton(viewModel: EchoTimeViewModel, photo: PhotoItem) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // running disables the button and changes its text during a scan. It is reset in finally, so
    // it goes back to false after success, failure and cancellation.
    var running by remember { mutableStateOf(false) }
    // A non-empty list shows the picker dialog, and every path that closes the dialog sets the
    // list back to empty.
    var choices by remember { mutableStateOf<List<PhotoQrRules.Target>>(emptyList()) }
    val action = PhotoQrAction(
        scan = {
            running = true
            scope.launch {
                try {
                    // Only the decoding, which reads the image, runs on IO. The mapping and the
                    // branching below run back on the scope's dispatcher, where choices may be
                    // written.
                    val targets = withContext(Dispatchers.IO) {
                        PhotoQrDecoder.decode(context, Uri.parse(photo.contentUri))
                    }.map { PhotoQrRules.target(it) }
                    // For example, two decoded codes give size 2, so both go into choices and
                    // nothing opens until the user picks one.
                    when (targets.size) {
                        0 -> viewModel.postMessage("未在图片中识别到二维码")
                        1 -> openPhotoQrTarget(context, viewModel, targets.single())
                        else -> choices = targets
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so that leaving the composition ends the coroutine
                    // instead of posting the read-failure message.
                    if (e is CancellationException) throw e
                    viewModel.postMessage("图片读取失败，无法识别二维码")
                } finally {
                    running = false
                }
            }
        },
        running = running,
    )
    val text = if (action.running) "正在识别二维码" else "识别二维码"
    AccessibleTextButton(
        text = text,
        contentDescription = text,
        tone = AccessibleButtonTone.Secondary,
        enabled = !action.running,
        onClick = action.scan,
    )
    if (choices.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { choices = emptyList() },
            title = qrPickerDialogTitle,
            text = {
                Column {
                    // The list is numbered from 1, so the first entry reads "1. " followed by its
                    // label.
                    choices.forEachIndexed { index, target ->
                        TextButton(onClick = {
                            choices = emptyList()
                            scope.launch { openPhotoQrTarget(context, viewModel, target) }
                        }) { Text("${index + 1}. ${target.label}") }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { choices = emptyList() }, content = qrPickerDismissButtonContent) },
        )
    }
}

/**
 * Opens what PhotoQrRules.target made of a code: its message when it is refused, WeChat for a
 * WeChat code, else the link (web page, Alipay, other app) by ACTION_VIEW, then the fallback link.
 */
internal suspend fun openPhotoQrTarget(context: Context, viewModel: EchoTimeViewModel, target: PhotoQrRules.Target) {
    // A message takes precedence over a WeChat code, and a WeChat code over a URL. A target with
    // none of the three does nothing.
    target.message?.let {
        viewModel.postMessage(it)
        return
    }
    target.wechatCode?.let {
        openWechatQr(context, viewModel, it)
        return
    }
    val url = target.url ?: return
    // The fallback is tried only when the first link finds no activity. The comparison with true
    // turns a missing fallback into false.
    val opened = viewUrl(context, url) || target.fallbackUrl?.let { viewUrl(context, it) } == true
    if (!opened) viewModel.postMessage(PhotoQrRules.cannotOpen)
}

/**
 * Only ActivityNotFoundException counts as a failure here; any other exception from startActivity
 * propagates to the caller.
 */
private fun viewUrl(context: Context, url: String): Boolean = try {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
    true
} catch (e: ActivityNotFoundException) {
    false
}

/**
 * Hands the code to WeChat (WXQRCodePay) and waits for its answer, which WXEntryActivity passes on
 * through WechatQrCallbackBus; the app id is the one WXEntryActivity uses.
 */
private suspend fun openWechatQr(context: Context, viewModel: EchoTimeViewModel, code: String) {
    val appId = "YOUR_WECHAT_APP_ID"
    // detach in finally runs on every exit, including the early returns and a cancellation during
    // the wait.
    val api = WXAPIFactory.createWXAPI(context, appId, true)
    try {
        if (!api.isWXAppInstalled) {
            viewModel.postMessage(PhotoQrRules.wechatMissing)
            return
        }
        api.registerApp(appId)
        // The millisecond timestamp gives each request its own transaction: "qr" followed by the
        // current time.
        val transaction = "qr${System.currentTimeMillis()}"
        // Expected before sendReq, so no answer can come back first.
        WechatQrCallbackBus.expect(transaction)
        val request = WXQRCodePay.Req().apply {
            codeContent = code
            this.transaction = transaction
        }
        if (!api.sendReq(request)) {
            viewModel.postMessage(PhotoQrRules.wechatCannotOpen)
            return
        }
        // 5 * 60 * 1000 ms is five minutes. A timeout returns without any message.
        val answer = withTimeoutOrNull(5 * 60 * 1000L) { WechatQrCallbackBus.await() } ?: return
        when (answer.errCode) {
            // Success and a user cancel both end silently.
            BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL -> Unit
            BaseResp.ErrCode.ERR_UNSUPPORT -> viewModel.postMessage(PhotoQrRules.wechatOutdated)
            else -> viewModel.postMessage(PhotoQrRules.wechatCannotOpen)
        }
    } finally {
        api.detach()
    }
}
