/*
 * Gives back-press behaviour and status strings for multi-select mode. Summary and select-all
 * wording is picked by material name, with recognition records handed to AiHistoryRules and any
 * unmatched name falling back to image wording.
 */
package com.soltevik.echotime.domain.rules

object MultiSelectModeRules {
    enum class BackAction {
        Default,
        ExitSelectionMode
    }

    const val ENTER_MESSAGE: String = "已进入多选模式"
    const val EXIT_MESSAGE: String = "已退出多选模式"

    /**
     * While selection is active, back leaves selection mode instead of doing its default handling.
     */
    fun backAction(active: Boolean): BackAction {
        return if (active) {
            BackAction.ExitSelectionMode
        } else {
            BackAction.Default
        }
    }

    fun selectionSummary(selectedCount: Int, materialName: String): String {
        return when (materialName) {
            "识别记录" -> AiHistoryRules.selectionSummary(selectedCount)
            "压缩包" -> "已选${selectedCount}个压缩包"
            "视频" -> "已选${selectedCount}个视频"
            else -> "已选${selectedCount}张图片"
        }
    }

    /**
     * Both counts always appear, even when one of them is zero.
     */
    fun mixedMaterialSelectionSummary(photoCount: Int, videoCount: Int): String {
        return "已选${photoCount}张图片，${videoCount}个视频"
    }

    fun selectionToggleAnnouncement(selected: Boolean): String {
        return if (selected) "已选中" else "未选中"
    }

    fun selectAllMessage(selectedCount: Int, materialName: String): String {
        return when (materialName) {
            "识别记录" -> AiHistoryRules.selectAllMessage(selectedCount)
            "压缩包" -> "已全选${selectedCount}个压缩包"
            "视频" -> "已全选${selectedCount}个视频"
            else -> "已全选${selectedCount}张图片"
        }
    }

    fun cancelSelectAllMessage(): String {
        return "已取消全选"
    }
}
