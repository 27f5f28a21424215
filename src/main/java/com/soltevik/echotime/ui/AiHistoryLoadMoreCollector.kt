/*
 * Collects visible positions of the AI history list from a flow; items and paging state are fixed
 * when the collector is built.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiTaskResponse
import kotlinx.coroutines.flow.FlowCollector

internal class AiHistoryLoadMoreCollector<T>(
    private val items: List<AiTaskResponse>,
    private val state: AiHistoryPaging,
    private val onLoadMore: () -> Unit
) : FlowCollector<Int> {
    // 可见位置接近列表末尾且当前未在加载、无错误时加载更多。
    override suspend fun emit(value: Int) {
        // The threshold is clamped at 0, so with 4 items any position qualifies, with 25 items
        // positions 15 and up do, and an empty list never does.
        if (
            value >= (items.size - 10).coerceAtLeast(0) &&
            items.isNotEmpty() &&
            !state.loading &&
            state.error == null
        ) {
            onLoadMore()
        }
    }
}
