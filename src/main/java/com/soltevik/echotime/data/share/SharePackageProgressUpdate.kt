package com.soltevik.echotime.data.share

/**
 * 分享包构建进度。
 *
 * 这里不做百分比估算，而是直接报告已处理条目数和累计字节数。
 */
data class SharePackageProgressUpdate(
    val processedItems: Int,
    val totalItems: Int,
    val copiedBytes: Long,
    val totalBytes: Long
)
