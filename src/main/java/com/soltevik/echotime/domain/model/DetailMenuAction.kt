/*
 * Lists the bottom menu actions, each with a persisted name used in settings strings and a display
 * label.
 */
package com.soltevik.echotime.domain.model

enum class DetailMenuAction(
    val storedName: String,
    val label: String,
) {
    PhotoDescribe("photoDescribe", "AI 描述"),
    PhotoOcr("photoOcr", "识别文字"),
    Properties("properties", "属性"),
    Share("share", "分享"),
    AddTo("addTo", "添加到"),
    Remove("remove", "移除"),
    DeleteSource("deleteSource", "删除源文件");

    companion object {
        /**
         * Returns null for unknown names.
         */
        fun fromStoredName(value: String): DetailMenuAction? {
            return entries.firstOrNull { it.storedName == value }
        }
    }
}
