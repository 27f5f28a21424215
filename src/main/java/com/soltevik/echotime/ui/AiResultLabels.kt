/*
 * Each function renders one fixed Chinese label with Material3 Text, grouping the wording for AI
 * description, transcription and video description results. A RowScope receiver limits a call to a
 * Row content lambda, such as a Button's, though the scope itself is unused.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ViewLaterButtonText() {
    Text("稍后查看")
}

@Composable
fun AiDescriptionGeneratedText() {
    Text("AI 描述已生成")
}

@Composable
fun RowScope.CloseDialogButton() {
    Text("关闭")
}

@Composable
fun RowScope.AddToNoteButton() {
    Text("追加到备注")
}

@Composable
fun RowScope.ReplaceNoteButton() {
    Text("替换备注")
}

@Composable
fun RowScope.CopyButton() {
    Text("复制")
}

@Composable
fun RowScope.RegenerateButton() {
    Text("重新生成")
}

@Composable
fun TranscriptionDoneText() {
    Text("文字识别已完成")
}

/**
 * Numbered variants repeat earlier labels with identical text, so editing one leaves the others
 * unchanged.
 */
@Composable
fun RowScope.CloseDialogButton2() {
    Text("关闭")
}

@Composable
fun RowScope.CopyButton2() {
    Text("复制")
}

@Composable
fun RowScope.ReRecognizeButton() {
    Text("重新识别")
}

@Composable
fun VideoAiDescriptionGeneratedText() {
    Text("视频 AI 描述已生成")
}

@Composable
fun RowScope.CloseDialogButton3() {
    Text("关闭")
}

@Composable
fun RowScope.AddToNoteButton2() {
    Text("追加到备注")
}

@Composable
fun RowScope.ReplaceNoteButton2() {
    Text("替换备注")
}

@Composable
fun RowScope.CopyButton3() {
    Text("复制")
}

@Composable
fun RowScope.RegenerateButton2() {
    Text("重新生成")
}

/**
 * With no RowScope receiver, this label can be placed outside a Row.
 */
@Composable
fun MoreActionsText() {
    Text("更多操作")
}
