package com.soltevik.echotime.ui

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.staticCompositionLocalOf
import com.soltevik.echotime.domain.rules.ShareRules
import com.soltevik.echotime.domain.rules.UiCopyRules

/**
 * The share entry of the app's screens; EchoTimeHome provides it (a RequestShareHandler2 over its
 * shareRequest state), the lists and details hand their validated items to it.
 */
internal val LocalRequestShare = staticCompositionLocalOf<(ShareRequest) -> Unit> { {} }

/**
 * One item goes straight to the system share sheet; several first ask 选择分享方式 (the dialog
 * shows while shareRequest holds the request).
 */
internal fun requestShare(
    shareRequest: MutableState<ShareRequest?>,
    context: Context,
    viewModel: EchoTimeViewModel,
    request: ShareRequest,
) {
    if (ShareRules.shouldShowShareMethodDialog(request.itemCount)) {
        shareRequest.value = request
    } else {
        shareWithSystem(context, request)
    }
}

/**
 * ACTION_SEND for one item, ACTION_SEND_MULTIPLE for several, with the MediaStore URIs and a read
 * grant, through the system chooser.
 */
internal fun shareWithSystem(context: Context, request: ShareRequest) {
    val uris = request.photos.map { Uri.parse(it.contentUri) } + request.videos.map { Uri.parse(it.contentUri) }
    if (uris.isEmpty()) return
    val mimeTypes = request.photos.map { it.mimeType } + request.videos.map { it.mimeType }
    val type = when {
        mimeTypes.distinct().size == 1 -> mimeTypes.first()
        request.videos.isEmpty() -> "image/*"
        request.photos.isEmpty() -> "video/*"
        else -> "*/*"
    }
    val send = if (uris.size == 1) {
        Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.single())
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
    }
    send.setType(type)
    send.clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val chooser = Intent.createChooser(send, "分享")
    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}

/**
 * 选择分享方式 for several items: the files themselves through the system sheet, or
 * UiCopyRules.packageShareMethodLabel, which hands the request to the package share.
 */
@Composable
internal fun ShareMethodDialog(
    shareRequest: MutableState<ShareRequest?>,
    context: Context,
    onPackageShare: (ShareRequest) -> Unit,
) {
    val request = shareRequest.value ?: return
    AlertDialog(
        onDismissRequest = { shareRequest.value = null },
        title = ComposableSingletonsEchoTimeAppKt5.chooseShareTitle,
        text = {
            Column {
                Text("已选${request.materialSummary}")
                TextButton(onClick = {
                    shareRequest.value = null
                    shareWithSystem(context, request)
                }) { Text("直接分享") }
                TextButton(onClick = {
                    shareRequest.value = null
                    onPackageShare(request)
                }) { Text(UiCopyRules.packageShareMethodLabel()) }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { shareRequest.value = null }, content = ComposableSingletonsEchoTimeAppKt5.shareCancelButton) },
    )
}
