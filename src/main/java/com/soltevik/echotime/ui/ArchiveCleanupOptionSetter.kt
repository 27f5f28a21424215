/*
 * Wraps the view model's archive cleanup setter as a function object that passes each chosen
 * option straight through.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.ArchiveCleanupOption

internal class ArchiveCleanupOptionSetter(private val viewModel: EchoTimeViewModel) : (ArchiveCleanupOption) -> Unit {
    override fun invoke(option: ArchiveCleanupOption) = viewModel.setArchiveCleanupOption(option)
}
