package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so keeping it here gives one shared instance that every
 * recomposition reuses instead of allocating a new one.
 */
internal object ComposableSingletonsMediaPickerActivityKt {
    /**
     * RowScope receivers suit slots whose content is laid out in a row, such as button content.
     * Plain lambdas suit slots without a receiver.
     */
    internal val `lambda$_438002207`: @Composable RowScope.() -> Unit = {
        Text("返回")
    }

    /**
     * Labels are fixed Chinese text rather than string resources, so they do not follow the device
     * locale.
     */
    internal val `lambda$_385300374`: @Composable () -> Unit = {
        Text("图片")
    }

    internal val `lambda$1523250067`: @Composable () -> Unit = {
        Text("视频")
    }

    internal val `lambda$_2070906876`: @Composable RowScope.() -> Unit = {
        Text("排序")
    }

    internal val `lambda$_1937319965`: @Composable RowScope.() -> Unit = {
        Text("筛选")
    }

    internal val `lambda$1830724757`: @Composable RowScope.() -> Unit = {
        Text("更多")
    }

    internal val `lambda$62561140`: @Composable () -> Unit = {
        Text("刷新当前列表")
    }

    internal val `lambda$_1669203027`: @Composable RowScope.() -> Unit = {
        Text("清除筛选")
    }

    internal val `lambda$_573575371`: @Composable RowScope.() -> Unit = {
        Text("选择可访问的图片和视频")
    }

    internal val `lambda$1902448874`: @Composable () -> Unit = {
        Text("选择范围")
    }

    internal val `lambda$_665570442`: @Composable RowScope.() -> Unit = {
        Text("全部")
    }

    internal val `lambda$_1650030767`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$905285153`: @Composable () -> Unit = {
        Text("筛选")
    }

    internal val `lambda$_1650049619`: @Composable RowScope.() -> Unit = {
        Text("按时间筛选")
    }

    internal val `lambda$1552935254`: @Composable RowScope.() -> Unit = {
        Text("按备注关键字筛选")
    }

    /**
     * This has the same text as the other cancel labels but is a separate value, so editing one
     * leaves the others unchanged.
     */
    internal val `lambda$1471350472`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$749304611`: @Composable () -> Unit = {
        Text("按备注关键字筛选")
    }

    internal val `lambda$1318308328`: @Composable () -> Unit = {
        Text("备注关键字")
    }

    internal val `lambda$1315369930`: @Composable RowScope.() -> Unit = {
        Text("筛选")
    }

    internal val `lambda$_187728376`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
