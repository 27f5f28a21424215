/*
 * Immutable paging state holding load flags, next cursor, error text and a request id; defaults
 * describe an unloaded page with no cursor or error.
 */
package com.soltevik.echotime.ui

internal data class AiHistoryPaging(
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val nextCursor: String? = null,
    val error: String? = null,
    val requestId: Long = 0,
    val appending: Boolean = false,
)
