/*
 * Rules for the AI photo and video features: which capabilities exist, dialog texts, merging AI
 * drafts into a note, building copyable text, and when to execute, poll, retry or stop a server
 * task. Most label functions compare the capability exactly, while consent, image-size and
 * thinking checks trim it first. Video copy text drops repeated content with a comparison that
 * ignores case, whitespace and punctuation. That comparison accepts equality, containment of at
 * least 8 characters, or windowed overlap. Task statuses pass through normalizedTaskStatus, so
 * case and surrounding spaces do not matter.
 */
package com.soltevik.echotime.domain.rules

import java.util.Locale

object AiPhotoRules {
    const val VIDEO_MODEL_FAST = "fast"
    const val VIDEO_MODEL_QUALITY = "quality"
    const val DESCRIBE_MODE_NOTE_DRAFT = "note_draft"
    /**
     * The first three polls wait 800 ms and later ones 2 s; see taskPollDelayMillis.
     */
    private const val FAST_POLL_DELAY_MILLIS = 800L
    private const val NORMAL_POLL_DELAY_MILLIS = 2_000L
    /**
     * Photo description uses a smaller edge than the 1600 default of the other capabilities.
     */
    private const val PHOTO_DESCRIBE_TARGET_MAX_DIMENSION = 1280
    const val LOCALE_ZH_CN = "zh-CN"
    const val CAPABILITY_VIDEO_DESCRIBE = "video.describe"
    const val CAPABILITY_PHOTO_DESCRIBE = "photo.describe"
    const val CAPABILITY_PHOTO_OCR = "photo.ocr"
    const val DEFAULT_TASK_POLL_ATTEMPTS = 18

    /**
     * This order fixes the output order of consentCapabilityScope.
     */
    private val ImplementedCapabilities = listOf(
        CAPABILITY_PHOTO_DESCRIBE,
        CAPABILITY_PHOTO_OCR,
        CAPABILITY_VIDEO_DESCRIBE
    )

    fun capabilityLabel(capability: String): String = when (capability) {
        CAPABILITY_VIDEO_DESCRIBE, CAPABILITY_PHOTO_DESCRIBE -> "AI 描述"
        CAPABILITY_PHOTO_OCR -> "识别文字"
        else -> "AI"
    }

    /**
     * Input is trimmed before matching. Unknown names and duplicates drop out, and the result
     * keeps this list's order, so [" photo.ocr", "photo.ocr", "x"] gives ["photo.ocr"].
     */
    fun consentCapabilityScope(capabilities: List<String>): List<String> =
        ImplementedCapabilities.filter { scope ->
            capabilities.any { capability -> capability.trim() == scope }
        }

    /**
     * Trims each provider, drops blanks and removes duplicates, keeping first-seen order.
     */
    fun consentProviderScope(providers: List<String>): List<String> =
        providers.map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    /**
     * Describe capabilities get the note actions, OCR gets only copy, regenerate and close, and
     * anything else can only close.
     */
    fun resultActions(capability: String): List<AiPhotoResultAction> = when (capability) {
        CAPABILITY_VIDEO_DESCRIBE, CAPABILITY_PHOTO_DESCRIBE -> listOf(
            AiPhotoResultAction.AppendNote,
            AiPhotoResultAction.ReplaceNote,
            AiPhotoResultAction.Copy,
            AiPhotoResultAction.Regenerate,
            AiPhotoResultAction.Close
        )
        CAPABILITY_PHOTO_OCR -> listOf(
            AiPhotoResultAction.Copy,
            AiPhotoResultAction.Regenerate,
            AiPhotoResultAction.Close
        )
        else -> listOf(AiPhotoResultAction.Close)
    }

    /**
     * Both texts are trimmed, and a blank draft leaves the existing note as is. Example: " a " and
     * "b" give "a\nb".
     */
    fun appendNote(existingNote: String, noteDraft: String): String {
        val existing = existingNote.trim()
        val draft = noteDraft.trim()
        if (draft.isEmpty()) return existing
        if (existing.isEmpty()) return draft
        return "$existing\n$draft"
    }

    fun normalizedEditableNoteDraft(noteDraft: String): String =
        noteDraft.trim()

    fun canSaveEditableNoteDraft(noteDraft: String): Boolean =
        normalizedEditableNoteDraft(noteDraft).isNotEmpty()

    /**
     * With replace set, the existing note is discarded and the trimmed draft is returned even if
     * it is empty.
     */
    fun saveEditableNoteDraft(
        existingNote: String,
        editedNoteDraft: String,
        replace: Boolean
    ): String {
        val draft = normalizedEditableNoteDraft(editedNoteDraft)
        return if (replace) {
            draft
        } else {
            appendNote(existingNote, draft)
        }
    }

    /**
     * A whitespace-only note needs no confirmation before being replaced.
     */
    fun shouldConfirmReplaceNote(existingNote: String): Boolean =
        existingNote.trim().isNotEmpty()

    fun loadingMessage(capability: String): String = when (capability) {
        CAPABILITY_VIDEO_DESCRIBE -> "正在生成 AI 描述，可稍后在 AI识别历史中查看。"
        CAPABILITY_PHOTO_DESCRIBE -> "正在生成描述，可稍后查看。"
        CAPABILITY_PHOTO_OCR -> "正在识别文字，可稍后查看。"
        else -> "正在处理，可稍后查看。"
    }

    /**
     * Only the Running title tells OCR apart; the other phases use description wording for every
     * capability.
     */
    fun operationDialogTitle(capability: String, phase: AiOperationDialogPhase): String = when (phase) {
        AiOperationDialogPhase.Running -> if (capability == CAPABILITY_PHOTO_OCR)
            "正在识别文字"
        else
            "AI 描述正在生成"
        AiOperationDialogPhase.Submitted -> "AI 描述已提交"
        AiOperationDialogPhase.Succeeded -> "AI 描述已生成"
        AiOperationDialogPhase.Failed -> "AI 描述生成失败"
    }

    fun operationDialogPrimaryAction(phase: AiOperationDialogPhase): String? = when (phase) {
        AiOperationDialogPhase.Running -> null
        AiOperationDialogPhase.Submitted -> "查看历史"
        AiOperationDialogPhase.Succeeded -> "查看结果"
        AiOperationDialogPhase.Failed -> "查看失败原因"
    }

    /**
     * The stage follows the furthest step reached: the client request id, the operation, the
     * task, then the upload's start and end.
     */
    fun runningStage(
        hasClientRequestId: Boolean,
        hasOperationId: Boolean,
        hasTaskId: Boolean,
        uploadStarted: Boolean,
        uploadFinished: Boolean,
    ): AiRunningStage = when {
        // Later steps are checked first, so the furthest flag wins. For example, uploadStarted
        // with hasTaskId gives Uploading.
        uploadFinished -> AiRunningStage.Processing
        uploadStarted -> AiRunningStage.Uploading
        hasTaskId -> AiRunningStage.PreparingUpload
        hasOperationId || hasClientRequestId -> AiRunningStage.CreatingReservation
        else -> AiRunningStage.PreparingService
    }

    /**
     * A null or blank label falls back to a generic media word.
     */
    fun uploadDialogMessage(mediaLabel: String?): String =
        "正在上传${mediaLabel?.trim().orEmpty().ifEmpty { "媒体" }}，请稍候。"

    fun operationDialogMessage(
        capability: String,
        phase: AiOperationDialogPhase,
        failureMessage: String?,
        runningStage: AiRunningStage,
    ): String = when (phase) {
        // Running and Submitted share the loading text. Failed uses the given message unless it is
        // blank, in which case taskFailureMessage(null) supplies the generic text.
        AiOperationDialogPhase.Running, AiOperationDialogPhase.Submitted -> loadingMessage(capability)
        AiOperationDialogPhase.Succeeded -> completionMessage(capability)
        AiOperationDialogPhase.Failed -> failureMessage?.takeIf { it.isNotBlank() } ?: taskFailureMessage(null)
    }

    fun completionMessage(capability: String): String = when (capability) {
        CAPABILITY_VIDEO_DESCRIBE -> "视频 AI 描述已生成"
        CAPABILITY_PHOTO_DESCRIBE -> "AI 描述已生成"
        CAPABILITY_PHOTO_OCR -> "文字识别已完成"
        else -> "AI 处理已完成"
    }

    fun descriptionCopyText(
        shortDescription: String?,
        details: String?,
        visibleText: String?,
        noteDraft: String?
    ): String {
        // Sections follow a fixed order, are each trimmed, skip blanks and are joined by newlines.
        // If every section is empty, a placeholder is returned.
        val sections = mutableListOf<String>()
        shortDescription?.trim()?.takeIf { it.isNotEmpty() }?.let(sections::add)
        details?.trim()?.takeIf { it.isNotEmpty() }?.let(sections::add)
        visibleText?.trim()?.takeIf { it.isNotEmpty() }?.let { sections.add("可见文字：$it") }
        noteDraft?.trim()?.takeIf { it.isNotEmpty() }?.let { sections.add("备注草稿：$it") }
        return sections.joinToString("\n").ifBlank { "未生成可复制内容。" }
    }

    fun videoCopyText(
        shortDescription: String?,
        description: String?,
        visualDescription: String?,
        audioDescription: String?,
        dialogueSummary: String?,
        visibleText: String?,
        timelineText: String?,
        noteDraft: String?
    ): String {
        val sections = mutableListOf<String>()
        // cleanText collapses every whitespace run, newlines included, to a single space, so a
        // multi-line timeline becomes one line under its heading.
        val short = cleanText(shortDescription)
        val desc = cleanText(description)
        val visual = cleanText(visualDescription)
        val audio = cleanText(audioDescription)
        val dialogue = cleanText(dialogueSummary)
        val visible = cleanText(visibleText)
        val timeline = cleanText(timelineText)
        val note = cleanText(noteDraft)
        short?.let(sections::add)
        // The description is dropped if it equals the short text or repeats the structured
        // sections; see isVideoDescriptionRedundant.
        desc?.takeIf {
            it != short && !isVideoDescriptionRedundant(it, listOfNotNull(visual, audio, dialogue, visible, timeline))
        }?.let(sections::add)
        visual?.let { sections.add("画面：$it") }
        audio?.let { sections.add("声音：$it") }
        dialogue?.let { sections.add("对白：$it") }
        visible?.let { sections.add("可见文字：$it") }
        timeline?.let { sections.add("时间线：\n$it") }
        // The note draft is skipped when it matches or overlaps, by sameOrContained, the short
        // text, the description, or the visual, audio or dialogue text. The description is checked
        // even if it was dropped above. Visible text and the timeline are not checked.
        note?.takeIf { nextNote ->
            listOfNotNull(short, desc, visual, audio, dialogue).none { knownText ->
                sameOrContained(nextNote, knownText)
            }
        }?.let {
            sections.add("备注草稿：$it")
        }
        return sections.joinToString("\n").ifBlank { "未生成可复制内容。" }
    }

    fun videoTimelineLine(
        startText: String,
        endText: String,
        startMs: Long,
        endMs: Long,
        text: String,
        visual: String?,
        speech: String?,
        audio: String?
    ): String {
        // Speech, audio and visual parts are appended in that order, each only if it does not
        // repeat the primary text.
        val primary = cleanText(text).orEmpty()
        val parts = buildList {
            cleanText(speech)?.takeIf { !sameOrContained(it, primary) }?.let { add("对白：$it") }
            cleanText(audio)?.takeIf { !sameOrContained(it, primary) }?.let { add("声音：$it") }
            cleanText(visual)?.takeIf { !sameOrContained(it, primary) }?.let { add("画面：$it") }
        }
        return buildString {
            // A blank label falls back to whole seconds, truncated, so 65,400 ms gives 65.
            append(startText.ifBlank { "${startMs / 1_000L}秒" })
            append("到")
            append(endText.ifBlank { "${endMs / 1_000L}秒" })
            append("：")
            append(primary.ifBlank { "该时间段暂无描述。" })
            parts.forEach { part ->
                append("；")
                append(part)
            }
        }
    }

    fun ocrDisplayText(text: String?): String =
        text?.trim()?.takeIf { it.isNotEmpty() } ?: "未识别到文字。"

    /**
     * The code is trimmed and lower-cased, and null or unknown codes get the generic failure text.
     */
    fun taskFailureMessage(errorCode: String?): String =
        when (errorCode?.trim()?.lowercase(Locale.ROOT)) {
            "ai_disabled" -> "AI 功能暂未开放。"
            "ai_access_denied" -> "AI 功能当前仅对内测用户开放。"
            "ai_rate_limited" -> "AI 请求过于频繁，请稍后重试。"
            "ai_daily_limit" -> "今日 AI 使用次数已达上限。"
            "ai_media_too_large" -> "媒体过大或时长超过限制，请压缩后重试。"
            "ai_task_expired" -> "AI 任务已过期，请重新生成。"
            "ai_provider_unavailable", "ai_provider_auth_failed" -> "AI 服务暂时不可用，请稍后重试。"
            "ai_content_rejected" -> "图片内容暂时无法处理，请换一张图片重试。"
            "ai_timeout" -> "AI 处理超时，请稍后重试。"
            "ai_upload_failed" -> "AI 媒体上传失败，请稍后重试。"
            else -> "AI 处理失败，请稍后重试。"
        }

    /**
     * The capability is trimmed first; any capability other than photo description gets 1600.
     */
    fun imageTargetMaxDimension(capability: String): Int =
        when (capability.trim()) {
            CAPABILITY_PHOTO_DESCRIBE -> PHOTO_DESCRIBE_TARGET_MAX_DIMENSION
            else -> 1_600
        }

    fun thinkingEnabledForCapability(capability: String, settingEnabled: Boolean): Boolean =
        settingEnabled && capability.trim() == CAPABILITY_PHOTO_DESCRIBE

    /**
     * Anything but "quality" in any case, including null, becomes the fast option.
     */
    fun normalizedVideoModelOption(value: String?): String =
        when (value?.trim()?.lowercase(Locale.US)) {
            VIDEO_MODEL_QUALITY -> VIDEO_MODEL_QUALITY
            else -> VIDEO_MODEL_FAST
        }

    fun videoModelOptionLabel(value: String?): String =
        when (normalizedVideoModelOption(value)) {
            VIDEO_MODEL_QUALITY -> "高质量模式"
            else -> "快速模式"
        }

    /**
     * Audio is sent only with the quality option.
     */
    fun includeAudioForVideoModelOption(value: String?): Boolean =
        normalizedVideoModelOption(value) == VIDEO_MODEL_QUALITY

    /**
     * A null or unknown status shows as still in progress.
     */
    fun historyStatusLabel(value: String?): String =
        when (value?.trim()?.lowercase(Locale.US)) {
            "success", "succeeded" -> "成功"
            "failed" -> "失败"
            else -> "生成中"
        }

    /**
     * Prepared or uploaded tasks need an Execute call, succeeded and failed are final, and any
     * other status, including empty, keeps polling.
     */
    fun taskWaitAction(status: String?): AiTaskWaitAction =
        when (normalizedTaskStatus(status)) {
            "prepared", "media_uploaded" -> AiTaskWaitAction.Execute
            "succeeded" -> AiTaskWaitAction.Complete
            "failed" -> AiTaskWaitAction.Complete
            else -> AiTaskWaitAction.Poll
        }

    fun isTaskSucceeded(status: String?): Boolean =
        normalizedTaskStatus(status) == "succeeded"

    fun isTaskFailed(status: String?): Boolean =
        normalizedTaskStatus(status) == "failed"

    fun shouldRetryTransientFailure(
        statusCode: Int?,
        errorCode: String?,
        attempt: Int,
        maxAttempts: Int
    ): Boolean {
        // Attempts count from zero, so with maxAttempts 3 only attempts 0 and 1 may retry.
        if (attempt >= maxAttempts - 1) return false
        // Any non-blank error code means a definite failure and stops retries.
        if (!errorCode?.trim()?.lowercase(Locale.US).isNullOrEmpty()) return false
        // Retries happen only with no status code or a 5xx. For example, 503 retries while 404
        // does not.
        return statusCode == null || statusCode in 500..599
    }

    /**
     * True only without an error code and with a message from the generic set, so that vague text
     * can give way to the stage-specific message.
     */
    fun shouldUseStageFailureMessage(userMessage: String, errorCode: String?): Boolean =
        errorCode.isNullOrBlank() && userMessage.trim() in GenericAiFailureMessages

    fun stageFailureMessage(stage: AiPhotoOperationStage): String = when (stage) {
        AiPhotoOperationStage.Settings -> "AI 功能状态读取失败，请检查网络后重试。"
        AiPhotoOperationStage.Consent -> "AI 隐私确认失败，请检查网络后重试。"
        AiPhotoOperationStage.PrepareTask -> "AI 任务创建失败，请检查网络后重试。"
        AiPhotoOperationStage.Upload -> "AI 媒体上传失败，请检查网络后重试。"
        AiPhotoOperationStage.CompleteMedia -> "AI 媒体上传确认失败，请检查网络后重试。"
        AiPhotoOperationStage.Execute -> "AI 任务执行失败，请检查网络后重试。"
        AiPhotoOperationStage.Poll -> "AI 结果查询失败，请检查网络后重试。"
    }

    /**
     * Matched against the user message after trimming.
     */
    private val GenericAiFailureMessages = setOf(
        "连接服务器失败。",
        "AI 图片上传失败。",
        "AI 图片上传失败，请检查网络后重试。",
        "AI 媒体上传失败。",
        "AI 媒体上传失败，请检查网络后重试。"
    )

    /**
     * Returns null for null or blank text, so callers can chain with let and takeIf.
     */
    private fun cleanText(text: String?): String? =
        text?.trim()
            ?.replace(Regex("\\s+"), " ")
            ?.takeIf { it.isNotEmpty() }

    /**
     * Redundant if any section matches or contains the description, or if at least two sections
     * overlap it by windows.
     */
    private fun isVideoDescriptionRedundant(
        description: String,
        structuredSections: List<String>
    ): Boolean {
        if (structuredSections.any { section -> sameOrContained(section, description) }) {
            return true
        }
        val overlapCount = structuredSections.count { section ->
            hasMeaningfulOverlap(section, description)
        }
        return overlapCount >= 2
    }

    private fun sameOrContained(left: String, right: String): Boolean {
        val l = normalizedComparableText(left)
        val r = normalizedComparableText(right)
        if (l.isEmpty() || r.isEmpty()) return false
        // Containment counts only when the contained text is at least 8 characters after
        // normalization. For example, "a dog" inside "a dog runs" normalizes to the 4-character
        // "adog", so the result is false.
        return l == r || (l.length >= 8 && r.contains(l)) || (r.length >= 8 && l.contains(r))
    }

    // Counts how many 6-char windows (step 4) of the left text appear in the right text.
    private fun hasMeaningfulOverlap(left: String, right: String): Boolean {
        val l = normalizedComparableText(left)
        val r = normalizedComparableText(right)
        // Windows come from the left text only, so the check is not symmetric. A 20-character left
        // text yields windows at 0, 4, 8 and 12, and 2 of them must appear in the right text.
        if (l.length < 12 || r.length < 12) return false
        val windows = l.windowed(size = 6, step = 4, partialWindows = false)
        if (windows.isEmpty()) return false
        val hits = windows.count { window -> r.contains(window) }
        return hits >= (windows.size / 2).coerceAtLeast(1)
    }

    /**
     * Lower-cases, then strips whitespace, ASCII punctuation and common full-width punctuation, so
     * spacing and punctuation differences do not affect comparisons.
     */
    private fun normalizedComparableText(value: String): String =
        value
            .lowercase(Locale.US)
            .replace(Regex("[\\s\\p{Punct}，。！？；：、“”‘’（）【】《》]+"), "")

    /**
     * Attempts 0, 1 and 2 wait 800 ms; attempt 3 onward and negative indexes wait 2000 ms.
     */
    fun taskPollDelayMillis(attemptIndex: Int): Long =
        if (attemptIndex in 0 until 3) FAST_POLL_DELAY_MILLIS else NORMAL_POLL_DELAY_MILLIS
}
