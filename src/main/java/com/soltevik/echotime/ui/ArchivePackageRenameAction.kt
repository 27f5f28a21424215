/*
 * Click handler that sets renameTarget to this archive package, so code reading that state sees
 * which file to rename.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

import com.soltevik.echotime.data.share.ArchivePackageFile

internal class ArchivePackageRenameAction(
    private val file: ArchivePackageFile,
    private val renameTarget: MutableState<ArchivePackageFile?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = file
    }
}
