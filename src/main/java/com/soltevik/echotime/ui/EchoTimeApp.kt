package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Download prompt buttons
internal val cancelDownloadText: @Composable RowScope.() -> Unit = { Text("取消下载") }

/**
 * The RowScope receiver lets these be passed directly as a Material3 button's content slot. A
 * plain () -> Unit would not fit that parameter type.
 */
internal val remindLaterText: @Composable RowScope.() -> Unit = { Text("稍后再说") }

// Album name dialog
internal val albumNameDialogTitle: @Composable () -> Unit = { Text("提示") }

/**
 * No receiver here, so it fits slots such as a text field placeholder or a dialog title, which
 * take () -> Unit.
 */
internal val albumNamePlaceholder: @Composable () -> Unit = { Text("请输入图集名称") }

internal val albumNameConfirmText: @Composable RowScope.() -> Unit = { Text("确定") }

internal val albumExistsText: @Composable () -> Unit = { Text("图集已存在") }

/**
 * Kept separate from the identical newAlbumCancelText so each dialog's label can change on its
 * own.
 */
internal val albumNameCancelText: @Composable RowScope.() -> Unit = { Text("取消") }

// New album dialog
internal val newAlbumTitle: @Composable () -> Unit = { Text("新建图集") }

internal val newAlbumCancelText: @Composable RowScope.() -> Unit = { Text("取消") }

// Collection name dialog
internal val collectionNameDialogTitle: @Composable () -> Unit = { Text("提示") }

internal val collectionNamePlaceholder: @Composable () -> Unit = { Text("请输入影集名称") }

internal val collectionNameConfirmText: @Composable RowScope.() -> Unit = { Text("确定") }

internal val collectionExistsText: @Composable () -> Unit = { Text("影集已存在") }

internal val collectionNameCancelText: @Composable RowScope.() -> Unit = { Text("取消") }

// New collection dialog
internal val newCollectionTitle: @Composable () -> Unit = { Text("新建影集") }

internal val newCollectionCancelText: @Composable RowScope.() -> Unit = { Text("取消") }

// Menu entries
internal val batchRecognizeText: @Composable () -> Unit = { Text("批量识别未备注图片") }

/**
 * Top-level vals are created once, so every recomposition passes the same lambda instance.
 */
internal val findBlackImagesText: @Composable () -> Unit = { Text("查找全黑图片") }

internal val refreshListText: @Composable () -> Unit = { Text("刷新列表") }
