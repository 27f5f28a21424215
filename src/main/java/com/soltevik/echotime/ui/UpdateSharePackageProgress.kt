package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.data.share.SharePackageProgressUpdate

internal fun updateSharePackageProgress(
    packageFileName: String,
    sharePackageProgress: MutableState<SharePackageProgress?>,
    update: SharePackageProgressUpdate
) {
    // A new object is assigned on every call so Compose observers see each change; the file name
    // comes from the caller, the level label from the progress already shown.
    sharePackageProgress.value = SharePackageProgress(
        processed = update.processedItems,
        total = update.totalItems,
        levelLabel = sharePackageProgress.value?.levelLabel.orEmpty(),
        packageFileName = packageFileName,
        copiedBytes = update.copiedBytes,
        totalBytes = update.totalBytes
    )
}
