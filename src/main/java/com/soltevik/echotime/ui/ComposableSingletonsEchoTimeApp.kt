/*
 * Supplies fixed Chinese text labels as composables, each emitting one Text with a constant string
 * and holding no state. Functions on RowScope can only be called from a row-scoped lambda such as
 * a Material3 TextButton's content, while the others fit any composable slot. Near-identical sets
 * serve parallel 图集 and 影集 naming dialogs, and the JvmName annotation sets the Java class name
 * holding these top-level functions.
 */
@file:JvmName("ComposableSingletonsEchoTimeAppLabels")

package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TextButtonLabelAt10223() {
    Text("取消下载")
}

@Composable
internal fun RowScope.TextButtonLabelAt10224() {
    Text("稍后再说")
}

@Composable
internal fun TextLabelAt10271() {
    Text("提示")
}

@Composable
internal fun TextLabelAt10272() {
    Text("请输入图集名称")
}

@Composable
internal fun RowScope.TextButtonLabelAt10274() {
    Text("确定")
}

@Composable
internal fun TextLabelAt10282() {
    Text("图集已存在")
}

@Composable
internal fun RowScope.TextButtonLabelAt10285() {
    Text("取消")
}

@Composable
internal fun RowScope.TextButtonLabelAt10288() {
    Text("自动创建")
}

@Composable
internal fun TextLabelAt10295() {
    Text("新建图集")
}

@Composable
internal fun RowScope.TextButtonLabelAt10312() {
    Text("取消")
}

@Composable
internal fun RowScope.TextButtonLabelAt10319() {
    Text("创建")
}

@Composable
internal fun TextLabelAt10357() {
    Text("提示")
}

@Composable
internal fun TextLabelAt10358() {
    Text("请输入影集名称")
}

@Composable
internal fun RowScope.TextButtonLabelAt10360() {
    Text("确定")
}

@Composable
internal fun TextLabelAt10368() {
    Text("影集已存在")
}

@Composable
internal fun RowScope.TextButtonLabelAt10371() {
    Text("取消")
}

@Composable
internal fun RowScope.TextButtonLabelAt10374() {
    Text("自动创建")
}

@Composable
internal fun TextLabelAt10381() {
    Text("新建影集")
}

/**
 * Repeats the other 取消 labels, but each call site uses its own function, so editing one text
 * leaves the rest unchanged.
 */
@Composable
internal fun RowScope.TextButtonLabelAt10398() {
    Text("取消")
}
