/*
 * Runs the repository's archive package cleanup with the cleanup option read from UI state at call
 * time.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.State
import com.soltevik.echotime.data.share.SharePackageRepository

suspend fun cleanupArchivePackagesAtStart(
    repository: SharePackageRepository,
    state: State<EchoTimeUiState>,
) {
    repository.cleanupArchivePackages(state.value.archiveCleanupOption)
}
