/*
 * Holds fixed note editor settings: six to eight visible lines, the cursor placed after the
 * existing text, and the button labels.
 */
package com.soltevik.echotime.domain.rules

object NoteEditRules {
    fun editorMinLines(): Int = 6

    fun editorMaxLines(): Int = 8

    fun initialCursorPosition(text: String): Int = text.length

    fun secondaryActionLabels(): List<String> = listOf("清空", "取消")

    fun primaryActionLabel(): String = "保存"
}
