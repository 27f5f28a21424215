package com.soltevik.echotime.data.share

import android.net.Uri
import java.io.File

/**
 * 归档包文件信息。
 */
data class ArchivePackageFile(
    val id: String,
    val name: String,
    val file: File,
    val contentUri: Uri,
    val sizeBytes: Long,
    val lastModifiedMillis: Long
)
