package com.soltevik.echotime.ui

/**
 * Toggles the sort order of the video collection list.
 */
internal class VideoHomeSortOrderToggle(private val viewModel: EchoTimeViewModel) : () -> Unit by viewModel::toggleVideoCollectionSortOrder
