/*
 * Maps a selected-item count to a share outcome, an accessibility label and whether a share-method
 * dialog is needed. A count of zero or less counts as no selection.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.ShareSelectionResult

object ShareRules {
    fun selectionResult(selectedCount: Int): ShareSelectionResult {
        return when {
            selectedCount <= 0 -> ShareSelectionResult.NoSelection("请先选择图片。")
            selectedCount == 1 -> ShareSelectionResult.Single
            else -> ShareSelectionResult.Multiple
        }
    }

    fun accessibilityText(selectedCount: Int): String {
        return if (selectedCount > 0) {
            "分享已选中的${selectedCount}张图片"
        } else {
            "分享已选中的图片"
        }
    }

    /**
     * The dialog is shown only for two or more items, which matches the Multiple branch above.
     */
    fun shouldShowShareMethodDialog(itemCount: Int): Boolean {
        return itemCount > 1
    }
}
