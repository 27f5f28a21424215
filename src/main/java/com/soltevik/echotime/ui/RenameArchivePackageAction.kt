/*
 * Renames one archive package through the repository and reports the result through the view
 * model. The pending rename target is cleared and the list reloaded only when the rename succeeds.
 * A failed rename leaves renameTarget set, so the rename request stays in place.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.soltevik.echotime.data.share.ArchivePackageFile
import com.soltevik.echotime.data.share.SharePackageRepository

import kotlinx.coroutines.CoroutineScope

internal class RenameArchivePackageAction(
    private val repository: SharePackageRepository,
    private val file: ArchivePackageFile,
    private val newName: String,
    private val viewModel: EchoTimeViewModel,
    private val renameTarget: MutableState<ArchivePackageFile?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val uiState: State<EchoTimeUiState>,
    private val packages: MutableState<List<ArchivePackageFile>>,
    private val selectedIds: MutableState<Set<String>>,
    private val multiSelect: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // runCatching turns any exception from the repository, cancellation included, into a
        // failed Result instead of letting it propagate.
        val result = runCatching {
            repository.renameArchivePackage(file.file, newName)
        }
        if (result.isSuccess) {
            viewModel.postMessage("已重命名压缩包")
            // The target is cleared before the reload, so the rename request ends even while the
            // list is still refreshing.
            renameTarget.value = null
            refreshArchivePackages(
                scope = scope,
                repository = repository,
                viewModel = viewModel,
                loading = loading,
                uiState = uiState,
                packages = packages,
                selectedIds = selectedIds,
                multiSelect = multiSelect,
            )
        }
        // On failure a general retry message is posted, and the exception itself is dropped.
        result.onFailure {
            viewModel.postMessage("重命名失败，请稍后重试。")
        }
    }

}
