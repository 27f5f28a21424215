/*
 * Builds the text for AI recognition history rows: spoken row descriptions, selection and delete
 * messages, and the source line tying a record to a local photo or video. Source lookup sorts the
 * current media with the list rules' own sorting, finds the record's key, and numbers the match by
 * its 1-based position. A miss yields an unmatched result that can name the stored file name
 * instead. Both paths return AiHistorySourceInfo, whose spoken text drops the colons used in the
 * visible text.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.SortOrder
import com.soltevik.echotime.domain.model.VideoItem

object AiHistoryRules {
    fun rowAccessibilityText(
        number: Int,
        mediaType: String,
        serviceLabel: String,
        modeLabel: String?,
        statusLabel: String,
        sourceText: String? = null,
        summary: String,
        createdTime: String,
        selectionMode: Boolean,
        selected: Boolean
    ): String = buildString {
        // The selected prefix is spoken only in selection mode, so a selected flag outside that
        // mode adds nothing.
        if (selectionMode && selected) {
            append("已选中，")
        }
        append(recordLabel(number))
        append("，")
        append(serviceLabel)
        // A blank mode label or blank source text is skipped along with its separating comma.
        if (!modeLabel.isNullOrBlank()) {
            append("，")
            append(modeLabel)
        }
        append("，状态")
        append(statusLabel)
        if (!sourceText.isNullOrBlank()) {
            append("，")
            append(accessibilitySourceText(sourceText))
        }
        append("，")
        append(summary)
        append("，创建时间")
        append(createdTime)
    }

    fun recordLabel(number: Int): String =
        "识别记录$number"

    fun photoSource(localMediaKey: String?, localMediaName: String?, photos: List<PhotoItem>, sortOrder: SortOrder): AiHistorySourceInfo {
        // Sorting with the caller's order makes the ordinal match the visible list; for example, a
        // key found at sorted index 2 gives the label numbered 3.
        val sorted = PhotoListRules.sortPhotos(photos, sortOrder)
        val index = sorted.indexOfFirst { it.photoKey == localMediaKey }
        return if (index >= 0) {
            val photo = sorted[index]
            val ordinal = "图片${index + 1}"
            matchedSource(
                label = ordinal,
                noteText = photo.noteText,
                detailLines = buildList {
                    add("来源：$ordinal")
                    noteLine(photo.noteText)?.let(::add)
                    add("文件名：${photo.displayName.ifBlank { "未知" }}")
                    add(PhotoListRules.displayTime(photo))
                }
            )
        } else {
            missingSource("图片", localMediaName)
        }
    }

    fun videoSource(localMediaKey: String?, localMediaName: String?, videos: List<VideoItem>, sortOrder: SortOrder): AiHistorySourceInfo {
        val sorted = VideoListRules.sortVideos(videos, sortOrder)
        val index = sorted.indexOfFirst { it.videoKey == localMediaKey }
        return if (index >= 0) {
            val video = sorted[index]
            val ordinal = "视频${index + 1}"
            matchedSource(
                label = ordinal,
                noteText = video.noteText,
                detailLines = buildList {
                    add("来源：$ordinal")
                    noteLine(video.noteText)?.let(::add)
                    add("文件名：${video.displayName.ifBlank { "未知" }}")
                    add(VideoListRules.displayTime(video))
                    // Only video sources get a duration line, placed after the file name and time.
                    add("时长：${VideoListRules.durationText(video.durationMillis)}")
                }
            )
        } else {
            missingSource("视频", localMediaName)
        }
    }

    fun selectionToggleAnnouncement(selected: Boolean): String? =
        if (selected) "已选中" else null

    fun selectionSummary(selectedCount: Int): String =
        "已选${selectedCount}条识别记录"

    fun selectAllMessage(selectedCount: Int): String =
        "已全选${selectedCount}条识别记录"

    /**
     * A count of exactly one gets the singular wording; any other count, including zero, uses the
     * counted form.
     */
    fun deleteConfirmTitle(selectedCount: Int): String =
        if (selectedCount == 1) {
            "确认删除这条识别记录吗？"
        } else {
            "确认删除已选中的${selectedCount}条识别记录吗？"
        }

    fun deleteConfirmMessage(): String =
        "删除历史记录不会删除本机图片、视频或备注；生成中的任务也不会被取消。"

    /**
     * Media tabs may switch only when multi-select is off and nothing is selected.
     */
    fun canSwitchMediaTabs(multiSelect: Boolean, selectedCount: Int): Boolean =
        !multiSelect && selectedCount <= 0

    private fun matchedSource(label: String, noteText: String, detailLines: List<String>): AiHistorySourceInfo {
        val note = noteSummary(noteText)
        // The note is appended only when its summary is non-empty after whitespace cleanup.
        val visible = if (note.isNullOrBlank()) {
            "来源：$label"
        } else {
            "来源：$label，备注：$note"
        }
        return AiHistorySourceInfo(true, visible, accessibilitySourceText(visible), detailLines)
    }

    private fun missingSource(mediaName: String, localMediaName: String?): AiHistorySourceInfo {
        // The stored name is mentioned only if it is non-blank after trimming, and the detail
        // lines then hold just the visible line.
        val name = localMediaName?.trim()?.takeIf { it.isNotEmpty() }
        val visible = if (name == null) {
            "来源：当前设备未找到原${mediaName}"
        } else {
            "来源：原${mediaName} $name，当前设备未找到原${mediaName}"
        }
        return AiHistorySourceInfo(false, visible, accessibilitySourceText(visible), listOf(visible))
    }

    private fun noteLine(noteText: String): String? {
        val note = noteSummary(noteText)
        return note?.let { "备注：$it" }
    }

    private fun noteSummary(noteText: String): String? =
        noteText.trim().replace(Regex("\\s+"), " ").take(60).takeIf { it.isNotEmpty() }

    private fun accessibilitySourceText(sourceText: String): String =
        sourceText
            .replace("来源：", "来源")
            .replace("备注：", "备注")
}
