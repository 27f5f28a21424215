/*
 * Immutable snapshot of per-photo batch interaction state, with every map and set keyed by photo
 * key, replaced whole through copy whenever anything changes.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiTaskResponse

data class PhotoBatchInteractionState(
    val results: Map<String, AiTaskResponse> = emptyMap(),
    val errors: Map<String, String> = emptyMap(),
    val notes: Map<String, String> = emptyMap(),
    val drafts: Map<String, String> = emptyMap(),
    val pendingQuestions: Map<String, String> = emptyMap(),
    val pendingRequestIds: Map<String, String> = emptyMap(),
    val sending: Set<String> = emptySet(),
    val loading: Set<String> = emptySet()
)
