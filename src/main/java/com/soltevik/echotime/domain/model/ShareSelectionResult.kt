/*
 * Outcome of a share selection: one item, several items, or none with a message.
 */
package com.soltevik.echotime.domain.model

sealed class ShareSelectionResult {
    data object Single : ShareSelectionResult()
    data class NoSelection(val message: String) : ShareSelectionResult()
    data object Multiple : ShareSelectionResult()
}
