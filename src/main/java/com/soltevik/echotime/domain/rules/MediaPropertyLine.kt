package com.soltevik.echotime.domain.rules

/**
 * One line of the properties list: a label such as "大小" and its display text.
 */
data class MediaPropertyLine(val label: String, val value: String)
