/*
 * Builds one row of the system folder list. It reads the folder at the index, builds a spoken
 * label that marks it as a system folder, and passes AlbumRow a remembered handler that opens the
 * folder. Unlike album rows it sets no custom accessibility actions, and onLongClick is null, so
 * there is no long-press menu.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.soltevik.echotime.domain.model.SystemFolder

internal class FolderItemContent(
    private val items: List<SystemFolder>,
    private val navController: NavHostController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val accessibilityLabel = "${item.bucketName}，${item.photoCount}张图片，系统文件夹。"
        val onOpen = remember(navController, item) { AlbumSetOpenSystemFolder(navController, item) }
        AlbumRow(
            albumName = item.bucketName,
            photoCountText = "${item.photoCount}张图片",
            accessibilityLabel = accessibilityLabel,
            onClick = onOpen,
            onLongClick = null,
        )
    }
}
