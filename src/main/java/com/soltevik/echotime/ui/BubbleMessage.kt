/*
 * Immutable value pairing a numeric id with text; equality compares both.
 */
package com.soltevik.echotime.ui

data class BubbleMessage(val id: Long, val text: String)
