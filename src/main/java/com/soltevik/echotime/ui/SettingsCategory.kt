/*
 * Enumerates eight settings categories as plain constants that carry no data of their own.
 */
package com.soltevik.echotime.ui

internal enum class SettingsCategory {
    PhotoSpeech,
    VideoSpeech,
    AiFeatures,
    DetailAnnouncement,
    DetailBottomMenu,
    QuickRemark,
    ShareCompression,
    ForegroundNewMedia
}
