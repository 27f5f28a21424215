/*
 * Returns fixed Chinese interface labels, and the settings category list reuses one of them.
 */
package com.soltevik.echotime.domain.rules

object UiCopyRules {
    fun minePackagesEntryLabel(): String = "压缩包管理"

    fun mineAboutEntryLabel(): String = "关于听见时光"

    fun packageShareMethodLabel(): String = "压缩打包分享"

    fun settingsCategoryTitles(): List<String> = listOf(
        "列表播报",
        "显示设置",
        "AI 功能设置",
        "切换时播报",
        "底部操作栏",
        minePackagesEntryLabel(),
        "新增内容提醒",
    )
}
