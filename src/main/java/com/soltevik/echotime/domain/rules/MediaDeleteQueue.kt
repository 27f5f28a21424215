/*
 * Splits a delete run into items confirmed gone and items still waiting, in order.
 */
package com.soltevik.echotime.domain.rules

data class MediaDeleteQueue<out T>(
    val confirmedDeletedOrMissing: List<T>,
    val remaining: List<T>
) {
    val pending: T?
        get() = remaining.firstOrNull()

    companion object {
        fun <T> start(items: List<T>): MediaDeleteQueue<T> {
            return MediaDeleteQueue(
                confirmedDeletedOrMissing = emptyList(),
                remaining = items.distinct()
            )
        }
    }
}
