/*
 * Sets the delete-target state to a one-item list holding this archive file, replacing any earlier
 * targets.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.data.share.ArchivePackageFile

class ArchiveDeleteAction(
    private val file: ArchivePackageFile,
    private val deleteTargetsState: MutableState<List<ArchivePackageFile>>,
) : () -> Unit {
    override fun invoke() {
        deleteTargetsState.value = listOf(file)
    }
}
