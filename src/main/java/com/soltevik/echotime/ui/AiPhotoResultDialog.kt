/*
 * Holds an AI result for a photo or video key, plus optional video model and audio choices.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiResult

data class AiPhotoResultDialog(
    val photoKey: String? = null,
    val videoKey: String? = null,
    val capability: String,
    val result: AiResult,
    val videoModelOption: String? = null,
    val videoIncludeAudio: Boolean = false,
)
