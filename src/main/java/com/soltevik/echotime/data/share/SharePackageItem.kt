package com.soltevik.echotime.data.share

import android.net.Uri

/**
 * 要暴露给外部应用的分享条目，以内容 Uri 表示。
 */
data class SharePackageItem(
    val displayName: String,
    val contentUri: Uri,
    val sizeBytes: Long
)
