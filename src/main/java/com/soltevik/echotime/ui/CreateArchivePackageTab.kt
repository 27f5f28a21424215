/*
 * Tabs carry fixed inline labels, unlike AlbumHomeTab, which reads brand rules.
 */
package com.soltevik.echotime.ui

/** 创建归档包页面的媒体类型切换。 */
internal enum class CreateArchivePackageTab(val label: String) {
    Photos("照片"),
    Videos("视频")
}
