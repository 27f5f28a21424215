/*
 * A snapshot of share-package progress that turns the item counts, byte totals and phase into one
 * Chinese status line.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.SharePackageRules

internal data class SharePackageProgress(
    val processed: Int,
    val total: Int,
    val levelLabel: String,
    val packageFileName: String,
    val copiedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val phase: SharePackageProgressPhase = SharePackageProgressPhase.Packaging
) {
    /**
     * Delegated to SharePackageRules.progressPercent; a null result drops the percent suffix from
     * text.
     */
    val percent: Int? get() = SharePackageRules.progressPercent(copiedBytes, totalBytes)
    val text: String
        get() {
            // The OpeningShare phase reports only the file name and skips the counts, percent and
            // level.
            if (phase == SharePackageProgressPhase.OpeningShare) {
                return "打包完成，正在打开分享面板。文件：$packageFileName。"
            }
            val percentSuffix = percent?.let { "，进度 $it%" }.orEmpty()
            return "正在打包 $packageFileName$percentSuffix，已处理 $processed / $total 个素材。压缩等级：$levelLabel"
        }
}
