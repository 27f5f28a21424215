/*
 * Passes the archive cleanup option, read from the UI state at call time, to the repository's
 * cleanup.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.State
import com.soltevik.echotime.data.share.SharePackageRepository

internal suspend fun cleanupArchives(
    repository: SharePackageRepository,
    state: State<EchoTimeUiState>,
) {
    repository.cleanupArchivePackages(state.value.archiveCleanupOption)
}
