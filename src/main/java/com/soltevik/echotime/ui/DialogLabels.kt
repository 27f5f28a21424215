/*
 * Hard-coded Chinese texts for dialogs and lists, each a parameterless Material 3 Text; the
 * RowScope and LazyItemScope receivers only limit where each may be called, since no body uses
 * them.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The 16 dp padding is on the Text itself, insetting the hint inside its list item.
 */
@Composable
fun LazyItemScope.emptyAlbumsHint() {
    Text(
        "暂无影集。点击右上角新建影集。",
        Modifier.padding(16.dp)
    )
}

@Composable
fun filterLabel() {
    Text("筛选")
}

/**
 * The four cancel labels show identical text, so editing one leaves the others unchanged.
 */
@Composable
fun RowScope.cancelLabel() {
    Text("取消")
}

@Composable
fun dateFilterLabel() {
    Text("日期筛选")
}

@Composable
fun RowScope.closeLabel() {
    Text("关闭")
}

/**
 * Duplicates closeLabel's text; each must be edited separately.
 */
@Composable
fun RowScope.closeDialogLabel() {
    Text("关闭")
}

@Composable
fun RowScope.copyLabel() {
    Text("复制")
}

@Composable
fun RowScope.appendToNoteLabel() {
    Text("追加到备注")
}

@Composable
fun RowScope.replaceNoteLabel() {
    Text("替换备注")
}

@Composable
fun RowScope.deleteLabel() {
    Text("删除")
}

@Composable
fun modifyNicknameLabel() {
    Text("修改昵称")
}

@Composable
fun RowScope.cancelNicknameLabel() {
    Text("取消")
}

@Composable
fun renameArchiveLabel() {
    Text("重命名压缩包")
}

@Composable
fun RowScope.cancelRenameZipLabel() {
    Text("取消")
}

@Composable
fun RowScope.saveLabel() {
    Text("保存")
}

/**
 * Has no receiver, so it can be called from any composable.
 */
@Composable
fun aiHintTitle() {
    Text("AI 功能提示")
}

@Composable
fun RowScope.cancelAiLabel() {
    Text("取消")
}

@Composable
fun RowScope.agreeAndContinueLabel() {
    Text("同意并继续")
}
