package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiTaskResponse

internal class AiHistoryItemKey(
    private val key: (Int, AiTaskResponse) -> Any,
    private val items: List<AiTaskResponse>,
) : Function1<Int, Any> {
    /**
     * Fetches the task at index and hands both to key. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
