package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.soltevik.echotime.domain.rules.AppUpdateRules
import com.soltevik.echotime.ui.theme.EchoTimePalette

/**
 * Shared composable content used by the dialogs and lists of EchoTimeApp.
 */
internal object ComposableSingletonsEchoTimeAppKt {

    /**
     * Body text of the package storage permission dialog.
     */
    val packageStorageNoticeText: @Composable () -> Unit = {
        Text(
            "听见时光需要在手机内部存储中创建 EchoTime/Packages 压缩包目录，用于保存、重命名、分享和删除你生成的压缩包。\n" +
                "\n" +
                "本权限仅用于管理听见时光生成的压缩包，不会扫描、上传或修改其他文件。"
        )
    }

    /**
     * Dismiss button label of the package storage permission dialog.
     */
    val packageStorageCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Confirm button label of the package storage permission dialog.
     */
    val packageStorageGrantLabel: @Composable RowScope.() -> Unit = {
        Text("去授权")
    }

    /**
     * Title of the cancel download dialog.
     */
    val cancelDownloadTitleText: @Composable () -> Unit = {
        Text(AppUpdateRules.cancelDownloadTitle())
    }

    /**
     * Body of the cancel download dialog.
     */
    val cancelDownloadMessageText: @Composable () -> Unit = {
        Text(AppUpdateRules.cancelDownloadMessage())
    }

    /**
     * "No" button label of the cancel download dialog.
     */
    val cancelDownloadNoLabel: @Composable RowScope.() -> Unit = {
        Text("否")
    }

    /**
     * "Yes" button label of the cancel download dialog.
     */
    val cancelDownloadYesLabel: @Composable RowScope.() -> Unit = {
        Text("是")
    }

    /**
     * Title of the install permission dialog.
     */
    val installPermissionTitleText: @Composable () -> Unit = {
        Text(AppUpdateRules.installPermissionTitle())
    }

    /**
     * Body of the install permission dialog.
     */
    val installPermissionMessageText: @Composable () -> Unit = {
        Text(AppUpdateRules.installPermissionMessage())
    }

    /**
     * Dismiss button label of the install permission dialog.
     */
    val installPermissionCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Confirm button label of the install permission dialog.
     */
    val installPermissionConfirmLabel: @Composable RowScope.() -> Unit =
        { Text("确定") }

    /**
     * Title of the dialog asking whether to give up the install permission.
     */
    val cancelInstallPermissionTitleText: @Composable () -> Unit = {
        Text(AppUpdateRules.cancelInstallPermissionTitle())
    }

    /**
     * Body of the dialog asking whether to give up the install permission.
     */
    val cancelInstallPermissionMessageText: @Composable () -> Unit = {
        Text(AppUpdateRules.cancelInstallPermissionMessage())
    }

    /**
     * "No" button label of the dialog asking whether to give up the install permission.
     */
    val cancelInstallPermissionNoLabel: @Composable RowScope.() -> Unit = {
        Text("否")
    }

    /**
     * "Yes" button label of the dialog asking whether to give up the install permission.
     */
    val cancelInstallPermissionYesLabel: @Composable RowScope.() -> Unit =
        { Text("是") }

    /**
     * Disclaimer text, padded and drawn in the primary text color.
     */
    val disclaimerContent: @Composable () -> Unit = {
        Text(
            DISCLAIMER_TEXT,
            Modifier.padding(Dp(16.0f)),
            EchoTimePalette.textPrimary
        )
    }

    /**
     * Placeholder item shown when there are no albums yet.
     */
    val emptyAlbumsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "暂无图集。点击右上角新建图集。",
            Modifier.padding(Dp(16.0f))
        )
    }
}
