/*
 * Click handler that marks one archive package for deletion by replacing deleteTargets with a
 * one-element list, which drops any earlier targets.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

import com.soltevik.echotime.data.share.ArchivePackageFile

import kotlin.collections.listOf

internal class ArchivePackageDeleteAction(
    private val file: ArchivePackageFile,
    private val deleteTargets: MutableState<List<ArchivePackageFile>>,
) : () -> Unit {
    override fun invoke() {
        deleteTargets.value = listOf(file)
    }
}
