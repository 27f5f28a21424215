/*
 * Holds fixed Compose content lambdas as fields of a singleton object, so each is created once and
 * the same instance is passed wherever it is used. The receiver type decides where each can go:
 * plain lambdas fit unscoped slots, `RowScope` ones fit Row-scoped slots, and `LazyItemScope` ones
 * are emitted as lazy-list item content.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.rules.AppUpdateRules

// Composable content lambdas used by EchoTimeApp: the storage hint, dialog titles and messages,
// button labels and empty-list hints.
@Suppress("ktlint:standard:function-naming")
object `ComposableSingletons$EchoTimeAppKt` {
    @JvmField
    internal val storagePermissionMessage: @Composable () -> Unit = {
        Text("听见时光需要在手机内部存储中创建 EchoTime/Packages 压缩包目录，用于保存、重命名、分享和删除你生成的压缩包。\n\n本权限仅用于管理听见时光生成的压缩包，不会扫描、上传或修改其他文件。")
    }

    /**
     * Button labels are written as escaped code points. The `RowScope` receiver means they only
     * compile where a Row-scoped slot is expected.
     */
    @JvmField
    internal val storagePermissionCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    @JvmField
    internal val storagePermissionGrantLabel: @Composable RowScope.() -> Unit = {
        Text("\u53bb\u6388\u6743")
    }

    /**
     * The text is read from `AppUpdateRules` each time the lambda composes, so wording changes
     * belong in `AppUpdateRules`, not here.
     */
    @JvmField
    internal val cancelDownloadTitle: @Composable () -> Unit = {
        Text(AppUpdateRules.cancelDownloadTitle())
    }

    @JvmField
    internal val cancelDownloadMessage: @Composable () -> Unit = {
        Text(AppUpdateRules.cancelDownloadMessage())
    }

    @JvmField
    internal val continueDownloadLabel: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed\u4e0b\u8f7d")
    }

    @JvmField
    internal val cancelDownloadLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88\u4e0b\u8f7d")
    }

    @JvmField
    internal val installPermissionTitle: @Composable () -> Unit = {
        Text(AppUpdateRules.installPermissionTitle())
    }

    @JvmField
    internal val installPermissionMessage: @Composable () -> Unit = {
        Text(AppUpdateRules.installPermissionMessage())
    }

    /**
     * Holds the same escaped string as `storagePermissionCancelLabel` but is kept as its own
     * field.
     */
    @JvmField
    internal val installPermissionCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    @JvmField
    internal val installPermissionConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a")
    }

    @JvmField
    internal val cancelInstallPermissionTitle: @Composable () -> Unit = {
        Text(AppUpdateRules.cancelInstallPermissionTitle())
    }

    @JvmField
    internal val cancelInstallPermissionMessage: @Composable () -> Unit = {
        Text(AppUpdateRules.cancelInstallPermissionMessage())
    }

    @JvmField
    internal val continueInstallLabel: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed\u5b89\u88c5")
    }

    @JvmField
    internal val cancelUpdateLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88\u66f4\u65b0")
    }

    /**
     * The 16 dp padding spaces the hint away from the list edges.
     */
    @JvmField
    internal val emptyGalleriesHint: @Composable LazyItemScope.() -> Unit = {
        Text("暂无图集。点击右上角新建图集。", Modifier.padding(16.dp))
    }

    @JvmField
    internal val emptyVideoAlbumsHint: @Composable LazyItemScope.() -> Unit = {
        Text("暂无影集。点击右上角新建影集。", Modifier.padding(16.dp))
    }
}
