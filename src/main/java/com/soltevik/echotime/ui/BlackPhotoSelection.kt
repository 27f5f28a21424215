package com.soltevik.echotime.ui

/**
 * The black-photo list's selection after the AI review handed its photos back for a new choice.
 */
internal data class PhotoBatchAdjustedSelection(val multiSelect: Boolean, val selected: Set<String>)

/**
 * An empty set (the review narrowed to one photo) leaves the selection as it is; otherwise the
 * review's photos become the selection, in multi-select, so that the range can be widened.
 */
internal fun photoBatchAdjustedSelection(adjustment: Pair<String, Set<String>>, multiSelect: Boolean, selected: Set<String>) =
    if (adjustment.second.isEmpty()) PhotoBatchAdjustedSelection(multiSelect, selected) else PhotoBatchAdjustedSelection(true, adjustment.second)
