/*
 * Turns nullable epoch-millisecond times into per-day filter options and applies an eight-digit
 * yyyyMMdd search to them. options() buckets times by local-day start, visibleOptions() narrows
 * that list from the raw input, exactSubmitAction() resolves a submitted query, and
 * matchesSelectedDay() tests items against the chosen day. All day boundaries and labels use one
 * zone, read from the system default, so day-start values compare equal only when they come from
 * that same zone.
 */
package com.soltevik.echotime.domain.rules

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object DateFilterRules {
    enum class SearchKeyboardMode {
        PlainNumber,
    }

    val SEARCH_KEYBOARD_MODE: SearchKeyboardMode = SearchKeyboardMode.PlainNumber
    const val SEARCH_INPUT_NUMERIC_ONLY = true
    const val SEARCH_INPUT_MAX_LENGTH = 8

    enum class MaterialType {
        Photo,
        Video,
    }

    sealed interface ExactSubmitAction {
        data class Apply(val dayStartMillis: Long) : ExactSubmitAction
        data object EmptyResult : ExactSubmitAction
    }

    data class DateOption(
        val dayStartMillis: Long,
        val count: Int,
    )

    /**
     * This is read once, when the object initializes, so a later change of the device zone is not
     * picked up.
     */
    private val zone = ZoneId.systemDefault()
    private val labelFormatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日")
    private val searchFormatter = DateTimeFormatter.BASIC_ISO_DATE

    fun normalizeSearchInput(input: String): String {
        // Strips every non-digit and keeps the first eight, e.g. "2024-03-05" becomes "20240305"
        // and "2024/3/5" becomes "202435".
        return input.filter { it.isDigit() }.take(8)
    }

    fun searchDateMillis(input: String): Long? {
        val value = normalizeSearchInput(input)
        if (value.length != 8) return null
        return try {
            val year = value.substring(0, 4).toInt()
            val month = value.substring(4, 6).toInt()
            val day = value.substring(6, 8).toInt()
            // LocalDate.of rejects impossible dates with DateTimeException, so "20240230" yields
            // null rather than rolling over into March.
            LocalDate.of(year, month, day)
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli()
        } catch (_: NumberFormatException) {
            null
        } catch (_: DateTimeException) {
            null
        }
    }

    /**
     * 完整且真实的 8 位日期立即应用，否则返回空结果。
     */
    fun exactSubmitAction(input: String): ExactSubmitAction {
        return searchDateMillis(input)
            ?.let(ExactSubmitAction::Apply)
            ?: ExactSubmitAction.EmptyResult
    }

    /**
     * Truncates to local midnight, e.g. 18:30 on 5 March maps to 00:00 on 5 March in the same
     * zone, giving the key that options and matchesSelectedDay compare.
     */
    fun dayStartMillis(timeMillis: Long): Long {
        return Instant.ofEpochMilli(timeMillis)
            .atZone(zone)
            .toLocalDate()
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
    }

    /**
     * Null times are dropped; e.g. two times on 5 March, one on 4 March and a null give [(5 Mar,
     * 2), (4 Mar, 1)], newest day first.
     */
    fun options(times: List<Long?>): List<DateOption> {
        return times
            .mapNotNull { it?.let(::dayStartMillis) }
            .groupingBy { it }
            .eachCount()
            .map { (day, count) -> DateOption(day, count) }
            .sortedByDescending { it.dayStartMillis }
    }

    fun visibleOptions(
        options: List<DateOption>,
        input: String,
        previewPartialInput: Boolean,
    ): List<DateOption> {
        val query = normalizeSearchInput(input)
        if (query.isBlank()) return options
        if (query.length == 8) {
            // A full but impossible date hides every option instead of falling back to the whole
            // list.
            val day = searchDateMillis(query) ?: return emptyList()
            return options.filter { it.dayStartMillis == day }
        }
        // Partial queries only filter when previewing is requested; otherwise the full list stays
        // visible.
        if (!previewPartialInput) return options
        // Substring match on the formatted date, so "0305" keeps an option for 5 March of any
        // year.
        return options.filter { option ->
            searchFormatter
                .format(Instant.ofEpochMilli(option.dayStartMillis).atZone(zone))
                .contains(query)
        }
    }

    fun shouldPreviewPartialInput(
        input: String,
        inputFocused: Boolean,
        keyboardVisible: Boolean,
    ): Boolean {
        // Previews while the field holds digits and the user is not actively typing, meaning the
        // field lost focus or the keyboard is hidden.
        return normalizeSearchInput(input).isNotBlank() && (!inputFocused || !keyboardVisible)
    }

    fun matchesSelectedDay(
        timeMillis: Long?,
        selectedDayStartMillis: Long?,
    ): Boolean {
        // No selection matches everything, including null times; with a selection, a null time
        // never matches.
        return selectedDayStartMillis == null ||
            (timeMillis != null && dayStartMillis(timeMillis) == selectedDayStartMillis)
    }

    fun optionText(
        dayStartMillis: Long,
        count: Int,
        materialType: MaterialType,
    ): String {
        val date = labelFormatter.format(Instant.ofEpochMilli(dayStartMillis).atZone(zone))
        return when (materialType) {
            MaterialType.Photo -> "$date，共${count}张图片"
            MaterialType.Video -> "$date，共${count}个视频"
        }
    }

    fun optionAccessibilityText(
        dayStartMillis: Long,
        count: Int,
        materialType: MaterialType,
    ): String {
        return optionText(dayStartMillis, count, materialType)
    }

    fun filterLabel(dayStartMillis: Long?): String {
        if (dayStartMillis == null) return "日期筛选：全部日期"
        return "日期筛选：${labelFormatter.format(Instant.ofEpochMilli(dayStartMillis).atZone(zone))}"
    }

    fun accessibilityLabel(dayStartMillis: Long?): String {
        if (dayStartMillis == null) return "日期筛选，当前为全部日期，双击选择日期"
        return "日期筛选，当前为${labelFormatter.format(Instant.ofEpochMilli(dayStartMillis).atZone(zone))}，双击选择日期"
    }
}
