/*
 * Supplies the media picker with fixed Compose lambdas, each drawing one Chinese text label for a
 * button, tab, menu item, dialog title or field. Because they are object members, the same lambda
 * instance is reused on every recomposition instead of a new one being built per call.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambdas with a RowScope receiver suit row-based content slots such as button bodies, while
 * receiver-less ones suit slots like tab text, dialog titles and text field labels.
 */
internal object ComposableSingletonsMediaPickerActivityKt {
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("返回")
    }

    internal val photosTabLabel: @Composable () -> Unit = {
        Text("图片")
    }

    internal val videosTabLabel: @Composable () -> Unit = {
        Text("视频")
    }

    internal val sortLabel: @Composable RowScope.() -> Unit = {
        Text("排序")
    }

    internal val filterLabel: @Composable RowScope.() -> Unit = {
        Text("筛选")
    }

    internal val moreLabel: @Composable RowScope.() -> Unit = {
        Text("更多")
    }

    internal val refreshListLabel: @Composable () -> Unit = {
        Text("刷新当前列表")
    }

    internal val clearFiltersLabel: @Composable RowScope.() -> Unit = {
        Text("清除筛选")
    }

    internal val chooseAccessibleMediaLabel: @Composable RowScope.() -> Unit = {
        Text("选择可访问的图片和视频")
    }

    internal val scopeTitle: @Composable () -> Unit = {
        Text("选择范围")
    }

    internal val allLabel: @Composable RowScope.() -> Unit = {
        Text("全部")
    }

    internal val scopeCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Same text as filterLabel, but it needs its own val because this slot takes no RowScope
     * receiver.
     */
    internal val filterDialogTitle: @Composable () -> Unit = {
        Text("筛选")
    }

    internal val filterByDayLabel: @Composable RowScope.() -> Unit = {
        Text("按时间筛选")
    }

    internal val filterByKeywordLabel: @Composable RowScope.() -> Unit = {
        Text("按备注关键字筛选")
    }

    internal val filterCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val keywordDialogTitle: @Composable () -> Unit = {
        Text("按备注关键字筛选")
    }

    internal val keywordFieldLabel: @Composable () -> Unit = {
        Text("备注关键字")
    }

    internal val keywordFilterLabel: @Composable RowScope.() -> Unit = {
        Text("筛选")
    }

    /**
     * Each dialog has its own cancel label, even though its text matches scopeCancelLabel and
     * filterCancelLabel.
     */
    internal val keywordCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
