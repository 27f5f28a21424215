/*
 * Private no-argument function object that starts archive packaging from the selection captured at
 * construction. The count and the photo and video lists are fixed values, while the selected key
 * sets are passed as MutableState holders, so startPackage receives the live holders rather than
 * copied sets. Each invoke forwards everything to startPackage unchanged.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem
import kotlinx.coroutines.CoroutineScope

private class CreateArchivePackageStartAction(
    private val selectedCount: Int,
    private val viewModel: EchoTimeViewModel,
    private val scope: CoroutineScope,
    private val selectedPhotos: List<PhotoItem>,
    private val selectedVideos: List<VideoItem>,
    private val onStartPackageShare: (ShareRequest) -> Unit,
    private val selectedPhotoKeys: MutableState<Set<String>>,
    private val selectedVideoKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        startPackage(
            selectedCount = selectedCount,
            viewModel = viewModel,
            scope = scope,
            selectedPhotos = selectedPhotos,
            selectedVideos = selectedVideos,
            onStartPackageShare = onStartPackageShare,
            selectedPhotoKeys = selectedPhotoKeys,
            selectedVideoKeys = selectedVideoKeys,
        )
    }
}
