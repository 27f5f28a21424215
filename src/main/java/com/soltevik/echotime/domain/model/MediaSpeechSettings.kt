/*
 * Keeps an immutable choice of which speech fields are read aloud and in what order. The enabled
 * set and the order are separate, so a disabled field keeps its position. Every change returns a
 * new copy, so callers must keep the returned value. The stored form is two comma-separated lists
 * of storedName values. The two stored-value methods write them, and fromStored reads them back.
 * It drops unknown names and fields outside availableFields, and adds any missing available fields
 * to the end of the order.
 */
package com.soltevik.echotime.domain.model

/**
 * 照片搜索播报和视频详情播报共用的字段偏好。
 *
 * @property enabledFields 当前启用参与语音朗读的照片字段集合。
 * @property order 保存用户通过“上移/下移”按钮调整后的照片字段播报顺序。
 */
data class MediaSpeechSettings(
    val enabledFields: Set<MediaSpeechField> = photoDefaultOrder.toSet(),
    val order: List<MediaSpeechField> = photoDefaultOrder
) {
    /**
     * 判断某个字段是否正在参与当前播报。
     *
     * @param field 需要检查的照片语音字段。
     * @return 字段已启用返回 `true`；字段被排除返回 `false`。
     */
    fun isEnabled(field: MediaSpeechField): Boolean = field in enabledFields

    /**
     * 设置某个字段是否参与照片搜索播报。
     *
     * @param field 需要修改的照片语音字段。
     * @param enabled `true` 表示加入朗读内容；`false` 表示从朗读内容中排除。
     * @return 返回显式更新后的新设置，不直接修改当前实例。
     */
    fun setEnabled(field: MediaSpeechField, enabled: Boolean): MediaSpeechSettings {
        // Adding or removing from a set is idempotent, so enabling a field twice or disabling an
        // absent one gives an equal set.
        val updated = if (enabled) enabledFields + field else enabledFields - field
        return copy(enabledFields = updated)
    }

    /**
     * 将字段在播报顺序中上移一位。
     *
     * @param field 需要向前移动的照片语音字段。
     * @return 移动成功时返回新设置；字段不存在或已经排在第一位时返回当前实例。
     */
    fun moveUp(field: MediaSpeechField): MediaSpeechSettings {
        val index = order.indexOf(field)
        // indexOf gives -1 for a field not in order, so both a missing field and the first field
        // return this instance unchanged.
        if (index <= 0) return this
        val mutable = order.toMutableList()
        // also swaps in place: mutable[index] is read first, then overwritten with its
        // predecessor, and the read value goes to index - 1. For example, moving Date up turns
        // [Number, Date, Note] into [Date, Number, Note].
        mutable[index - 1] = mutable[index].also { mutable[index] = mutable[index - 1] }
        return copy(order = mutable)
    }

    /**
     * 将字段在播报顺序中下移一位。
     *
     * @param field 需要向后移动的照片语音字段。
     * @return 移动成功时返回新设置；字段不存在或已经排在末位时返回当前实例。
     */
    fun moveDown(field: MediaSpeechField): MediaSpeechSettings {
        val index = order.indexOf(field)
        // lastIndex is size - 1, so the last field, a missing field and an empty order all leave
        // the settings unchanged.
        if (index < 0 || index >= order.lastIndex) return this
        val mutable = order.toMutableList()
        mutable[index + 1] = mutable[index].also { mutable[index] = mutable[index + 1] }
        return copy(order = mutable)
    }

    /**
     * 返回用于设置页展示和保存的已启用字段。
     *
     * @return 按当前 `order` 排列的已启用字段列表。
     */
    fun enabledInOrder(): List<MediaSpeechField> {
        // Enabled fields that are not in order are left out here.
        return order.filter { it in enabledFields }
    }

    /**
     * 生成已启用字段的存储值，按 [order] 排序，不在 [order] 中的字段排在最后。
     *
     * @return 逗号分隔的已启用字段名；没有启用字段时返回空字符串。
     */
    fun enabledStoredValue(): String {
        // Fields not in order sort last through Int.MAX_VALUE, and sortedBy keeps their set
        // iteration order. For example, enabled {Note, Number} with the photo order is stored as
        // Number then Note.
        return enabledFields
            .sortedBy { order.indexOf(it).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
            .joinToString(",") { it.storedName }
    }

    /**
     * 生成播报顺序的存储值。
     *
     * @return 逗号分隔的播报顺序字段名。
     */
    fun orderStoredValue(): String {
        return order.joinToString(",") { it.storedName }
    }

    companion object {
        /** 照片搜索播报的默认字段顺序。 */
        val photoDefaultOrder: List<MediaSpeechField> = listOf(
            MediaSpeechField.Number,
            MediaSpeechField.Date,
            MediaSpeechField.Note
        )

        /** 视频详情播报的默认字段顺序。 */
        val videoDefaultOrder: List<MediaSpeechField> = listOf(
            MediaSpeechField.Number,
            MediaSpeechField.Date,
            MediaSpeechField.Duration,
            MediaSpeechField.Note
        )

        /** 照片默认顺序的别名。 */
        val defaultOrder: List<MediaSpeechField> = photoDefaultOrder

        /** 创建照片默认播报设置。 */
        fun default(): MediaSpeechSettings = MediaSpeechSettings()

        /** 创建视频详情播报默认设置。 */
        fun videoDefault(): MediaSpeechSettings {
            // Duration is enabled by default, because the set is built from the video order.
            return MediaSpeechSettings(videoDefaultOrder.toSet(), videoDefaultOrder)
        }

        /**
         * 从存储值恢复播报设置。
         *
         * @param enabledValue 已启用字段存储值；字段被排除时不包含它；为 `null` 时表示全部可用字段启用。
         * @param orderValue 播报顺序存储值，使用逗号分隔字段名；缺失时使用可用字段的顺序。
         * @param availableFields 当前允许配置并播报的字段范围；默认使用照片字段。
         * @return 只包含可用字段且顺序完整的设置实例。
         */
        fun fromStored(
            enabledValue: String?,
            orderValue: String?,
            availableFields: List<MediaSpeechField> = photoDefaultOrder
        ): MediaSpeechSettings {
            // 存储顺序之后追加尚未出现的可用字段，已有字段的相对顺序不被重排。
            val parsedOrder = parseFields(orderValue).takeIf { it.isNotEmpty() }.orEmpty()
            // For example, a stored order holding only Note, with the photo fields, gives [Note,
            // Number, Date]. Names not in availableFields are filtered out.
            val order = (parsedOrder + availableFields)
                .distinct()
                .filter(availableFields::contains)
            // null 表示未保存过启用字段，此时全部启用；空字符串表示全部关闭。
            val enabled = if (enabledValue == null) availableFields.toSet() else parseFields(enabledValue).toSet()
                .filter(availableFields::contains)
                .toSet()
            // The order holds each available field exactly once.
            return MediaSpeechSettings(enabled, order)
        }

        /** 解析逗号分隔的照片语音字段名称，并保持存储顺序。 */
        private fun parseFields(value: String?): List<MediaSpeechField> {
            // A null value is parsed as empty. Entries for which fromStoredName returns null are
            // dropped, and a duplicate keeps its first position.
            return value
                .orEmpty()
                .split(',')
                .mapNotNull { MediaSpeechField.fromStoredName(it.trim()) }
                .distinct()
        }
    }
}
