/*
 * Click handler that shares one archive package by wrapping it in a one-element list and passing
 * it, with context and viewModel, to archivePackageManagerScreenShareFiles.
 */
package com.soltevik.echotime.ui

import android.content.Context

import com.soltevik.echotime.data.share.ArchivePackageFile

import kotlin.collections.listOf

// ── 档案包共享操作 ──

internal class ArchivePackageShareAction(
    private val file: ArchivePackageFile,
    private val context: Context,
    private val viewModel: EchoTimeViewModel,
) : () -> Unit {
    override fun invoke() = archivePackageManagerScreenShareFiles(
        context,
        viewModel,
        listOf(file),
    )
}
