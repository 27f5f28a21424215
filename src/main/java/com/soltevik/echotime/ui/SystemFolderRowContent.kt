/*
 * Renders one system-folder row in a lazy list: it takes the folder at the given index, builds the
 * label and photo-count text from its bucket name and count, and gives AlbumRow a tap callback
 * that opens the folder.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.SystemFolder

class SystemFolderRowContent(
    private val items: List<SystemFolder>,
    private val navController: NavHostController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val folder = items[index]
        val accessibilityLabel = "系统文件夹，${folder.bucketName}，${folder.photoCount}张图片。双击进入。"
        val albumName = folder.bucketName
        val photoText = "${folder.photoCount}张图片"

        // Remembered by navController and folder, so recompositions reuse the callback until
        // either one changes.
        val openFolder = remember(navController, folder) {
            systemFolderOpenAction(navController, folder)
        }

        AlbumRow(
            accessibilityLabel = accessibilityLabel,
            albumName = albumName,
            photoCountText = photoText,
            onClick = openFolder,
            onLongClick = null,
        )
    }
}
