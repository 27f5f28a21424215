/*
 * Creates a progress callback that replaces the share-package progress state on each update. Each
 * new snapshot combines that update's item and byte counts with the fixed compression label and
 * package file name.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

import com.soltevik.echotime.data.share.SharePackageProgressUpdate
import com.soltevik.echotime.domain.rules.ShareCompressionOption

internal fun sharePackageProgressHandler(
    option: ShareCompressionOption,
    packageFileName: String,
    sharePackageProgress: MutableState<SharePackageProgress?>,
): suspend (SharePackageProgressUpdate) -> Unit = { progressUpdate ->
    sharePackageProgress.value = SharePackageProgress(
        processed = progressUpdate.processedItems,
        total = progressUpdate.totalItems,
        levelLabel = option.label,
        packageFileName = packageFileName,
        copiedBytes = progressUpdate.copiedBytes,
        totalBytes = progressUpdate.totalBytes,
    )
}
