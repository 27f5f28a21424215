/*
 * Shares one archive file by passing a one-item list, the context and the view model to
 * archivePackageManagerScreenShareFiles.
 */
package com.soltevik.echotime.ui

import android.content.Context
import com.soltevik.echotime.data.share.ArchivePackageFile

class ArchiveShareFilesAction(
    private val file: ArchivePackageFile,
    private val context: Context,
    private val viewModel: EchoTimeViewModel,
) : () -> Unit {
    override fun invoke() {
        archivePackageManagerScreenShareFiles(context, viewModel, listOf(file))
    }
}
