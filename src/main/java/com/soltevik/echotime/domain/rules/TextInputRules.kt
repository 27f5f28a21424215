/*
 * Holds fixed prompt texts and flags for text inputs; every function returns a constant, so
 * results never vary.
 */
package com.soltevik.echotime.domain.rules

object TextInputRules {
    fun notePrompt(): String = "文字说明"

    fun dateSearchPrompt(): String = "输入8位日期，例如20260602"

    fun albumNamePrompt(): String = "图集名称"

    fun archivePackageNamePrompt(): String = "压缩包名称"

    fun inputFieldContentDescription(): String? = null

    fun shouldAutoFocusArchivePackageRename(): Boolean = true

    fun shouldShowArchivePackageRenameClearButton(): Boolean = true
}
