/*
 * Holds an immutable snapshot of the black-photo scan, where the defaults describe an idle state
 * with no keys, candidates, reviews or message.
 */
package com.soltevik.echotime.ui

data class BlackPhotoState(
    val scope: String = "",
    val keys: List<String> = emptyList(),
    val processed: Int = 0,
    val candidates: List<String> = emptyList(),
    val unread: List<String> = emptyList(),
    val excluded: Set<String> = emptySet(),
    val reviews: Map<String, BlackReview> = emptyMap(),
    val running: Boolean = false,
    val message: String = "",
)
