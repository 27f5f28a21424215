/*
 * Describes an AI request that is prepared but not yet run, as either a photo or a video case;
 * each case pairs its media item and prepared payload with the billing account scope and quote
 * request that the interface declares for both.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiPreparedImage
import com.soltevik.echotime.data.ai.AiPreparedVideo
import com.soltevik.echotime.data.servicebilling.ServiceQuoteRequest
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.BillingAccountOperationScope

/**
 * Being sealed, Photo and Video are its only cases, so a when over it is exhaustive.
 */
internal sealed interface PendingPreparedAi {
    /**
     * Declared on the interface so callers can read the scope and quote request without first
     * checking which case they hold.
     */
    val accountScope: BillingAccountOperationScope
    val quoteRequest: ServiceQuoteRequest

    data class Photo(
        val photo: PhotoItem,
        val image: AiPreparedImage,
        val capability: String,
        val thinkingEnabled: Boolean,
        override val accountScope: BillingAccountOperationScope,
        override val quoteRequest: ServiceQuoteRequest,
    ) : PendingPreparedAi

    /**
     * Unlike the photo case, this carries a model option and an audio flag instead of a capability
     * and a thinking switch.
     */
    data class Video(
        val video: VideoItem,
        val prepared: AiPreparedVideo,
        val modelOption: String,
        val includeAudio: Boolean,
        override val accountScope: BillingAccountOperationScope,
        override val quoteRequest: ServiceQuoteRequest,
    ) : PendingPreparedAi
}
