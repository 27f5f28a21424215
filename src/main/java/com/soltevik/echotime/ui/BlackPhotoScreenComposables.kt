/*
 * Holds fixed Chinese text labels as reusable composable lambdas, so screens can pass one value
 * instead of writing an inline Text block each time.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these values can be
 * passed straight to them.
 */
internal val returnLabel: @Composable RowScope.() -> Unit = { Text("返回") }
internal val retryUncheckedItemLabel: @Composable RowScope.() -> Unit = { Text("重试未检查项") }
internal val doneLabel: @Composable RowScope.() -> Unit = { Text("完成") }
internal val aiRecheckLabel: @Composable RowScope.() -> Unit = { Text("AI 复核") }
internal val keepLabel: @Composable RowScope.() -> Unit = { Text("保留") }
internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("删除") }
internal val multiSelectLabel: @Composable RowScope.() -> Unit = { Text("多选") }
internal val pauseLabel: @Composable RowScope.() -> Unit = { Text("暂停") }
internal val continueCheckLabel: @Composable RowScope.() -> Unit = { Text("继续检查") }
internal val recheckLabel: @Composable RowScope.() -> Unit = { Text("重新检查") }

/**
 * Shows the same text as returnLabel, but changing one leaves the other unchanged.
 */
internal val backLabel: @Composable RowScope.() -> Unit = { Text("返回") }
/**
 * Has no RowScope receiver, so it fits plain composable slots such as a text field label rather
 * than a button's content.
 */
internal val noteLabel: @Composable () -> Unit = { Text("备注") }
internal val saveLabel: @Composable RowScope.() -> Unit = { Text("保存") }

internal val addLabel: @Composable RowScope.() -> Unit = { Text("追加") }
