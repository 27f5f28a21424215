/*
 * Request to order an offer; the expected campaign id and version may each be null.
 */
package com.soltevik.echotime.data.billing

data class BillingOrderRequest(
    val offerId: String,
    val clientPlatform: String,
    val clientChannel: String,
    val clientRequestId: String,
    val expectedCampaignId: String?,
    val expectedCampaignVersion: Int?,
)
