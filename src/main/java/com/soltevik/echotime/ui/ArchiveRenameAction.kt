/*
 * Makes this archive file the rename target by storing it in renameTargetState, overwriting any
 * earlier target.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.data.share.ArchivePackageFile

class ArchiveRenameAction(
    private val file: ArchivePackageFile,
    private val renameTargetState: MutableState<ArchivePackageFile?>,
) : () -> Unit {
    override fun invoke() {
        renameTargetState.value = file
    }
}
