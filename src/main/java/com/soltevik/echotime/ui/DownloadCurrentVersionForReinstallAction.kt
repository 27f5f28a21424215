/*
 * A no-argument callback that asks the view model to download the current version for
 * reinstalling.
 */
package com.soltevik.echotime.ui

/**
 * 下载当前版本以重新安装的回调。
 */
internal class DownloadCurrentVersionForReinstallAction(
    viewModel: EchoTimeViewModel
) : () -> Unit {
    private val viewModel = viewModel

    override fun invoke() {
        viewModel.downloadCurrentVersionForReinstall()
    }
}
