package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiTaskResponse

internal class AiHistoryItemType(
    private val items: List<AiTaskResponse>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Nothing? {
        // This read is kept only for its bounds check. Every history row gets the null content
        // type.
        items[index]
        return null
    }
}
