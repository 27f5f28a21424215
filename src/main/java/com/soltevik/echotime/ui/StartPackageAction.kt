/*
 * Zero-argument callback that hands a prepared selection to startPackage. The count and the photo
 * and video lists are captured when the object is built. The two key sets are passed as state
 * holders, so they stay live.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem
import kotlinx.coroutines.CoroutineScope

internal class StartPackageAction(
    private val selectedCount: Int,
    private val viewModel: EchoTimeViewModel,
    private val scope: CoroutineScope,
    private val selectedPhotos: List<PhotoItem>,
    private val selectedVideos: List<VideoItem>,
    private val onStartPackageShare: (ShareRequest) -> Unit,
    private val selectedPhotoKeys: MutableState<Set<String>>,
    private val selectedVideoKeys: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * selectedPhotoKeys and selectedVideoKeys have the same type, so the compiler cannot catch
     * them being swapped here.
     */
    override fun invoke() {
        startPackage(
            selectedCount,
            viewModel,
            scope,
            selectedPhotos,
            selectedVideos,
            onStartPackageShare,
            selectedPhotoKeys,
            selectedVideoKeys,
        )
    }
}
