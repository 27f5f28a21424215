/*
 * Deletes a given set of archive packages and then brings the selection and list state back in
 * line. The deleted ids are removed from the shared selection, and multi-select ends once nothing
 * is left selected. The list is then reloaded through refreshArchivePackages, and a message
 * reports how many packages were deleted.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.soltevik.echotime.data.share.ArchivePackageFile
import com.soltevik.echotime.data.share.SharePackageRepository

import kotlinx.coroutines.CoroutineScope

internal class DeleteArchivePackagesAction(
    private val repository: SharePackageRepository,
    private val targets: List<ArchivePackageFile>,
    private val viewModel: EchoTimeViewModel,
    private val selectedIds: MutableState<Set<String>>,
    private val multiSelect: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val uiState: State<EchoTimeUiState>,
    private val packages: MutableState<List<ArchivePackageFile>>,
) {
    suspend operator fun invoke() {
        val deleted = repository.deleteArchivePackages(targets.map { target -> target.file })
        // Every target id is removed, whatever count the repository reports. For example, a
        // selection of {a,b,c} minus targets {a,b} leaves {c}.
        selectedIds.value = selectedIds.value - targets.map { target -> target.id }.toSet()
        if (selectedIds.value.isEmpty()) {
            multiSelect.value = false
        }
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
        // The message uses the count the repository returns, not targets.size.
        viewModel.postMessage("已删除${deleted}个压缩包")
    }

}
