/*
 * A no-argument callback that tells the view model to dismiss the current-version reinstall
 * dialog.
 */
package com.soltevik.echotime.ui

/**
 * 关闭当前版本重新安装对话框的回调。
 */
internal class DismissCurrentVersionReinstallDialogAction(
    viewModel: EchoTimeViewModel
) : () -> Unit {
    private val viewModel = viewModel

    override fun invoke() {
        viewModel.dismissCurrentVersionReinstallDialog()
    }
}
