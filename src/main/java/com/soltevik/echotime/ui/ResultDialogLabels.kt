/*
 * Stateless composables that each emit one fixed Chinese string or the back-arrow glyph, with no
 * parameters and no state. The RowScope receiver on label functions means they can only be called
 * inside a row-scoped content lambda, such as a button's content slot.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.soltevik.echotime.ui.theme.EchoTimePalette

// Composable text and icon bodies that EchoTimeApp.kt passes to its buttons and dialogs.

@Composable
fun RowScope.CloseLabel() {
    // Text takes its colour and style from the enclosing composition, so the surrounding button or
    // dialog decides how the label looks.
    Text("关闭")
}

@Composable
fun RecognitionResultTitle() {
    Text("识别结果")
}

@Composable
fun RowScope.CloseLabel2() {
    Text("关闭")
}

@Composable
fun RecognitionResultTitle2() {
    Text("识别结果")
}

@Composable
fun RowScope.CloseLabel3() {
    Text("关闭")
}

@Composable
fun VideoRecognitionResultTitle() {
    Text("视频 识别结果")
}

@Composable
fun RowScope.CloseLabel4() {
    Text("关闭")
}

@Composable
fun RowScope.BackArrowButtonIcon() {
    // The empty clearAndSetSemantics block removes the glyph's own semantics, so accessibility
    // services do not announce the drawing as a separate element.
    BackArrowGlyph(EchoTimePalette.primaryDark, Modifier.clearAndSetSemantics { })
}

@Composable
fun MoreActionsTitle() {
    Text("更多操作")
}

@Composable
fun RowScope.CancelLabel() {
    Text("取消")
}

@Composable
fun RowScope.ClearLabel() {
    Text("清空")
}

@Composable
fun RowScope.CancelLabel2() {
    Text("取消")
}

@Composable
fun HintTitle() {
    Text("提示")
}

@Composable
fun RowScope.ConfirmLabel() {
    Text("确定")
}

@Composable
fun ConfirmAddToAlbumsText() {
    // A plain title or body text with no receiver, so it can be used outside a row scope.
    Text("确认添加到多个图集吗？")
}

@Composable
fun RowScope.CancelLabel3() {
    Text("取消")
}

@Composable
fun RowScope.ContinueAddLabel() {
    Text("继续添加")
}

@Composable
fun HintTitle2() {
    Text("提示")
}
