/*
 * Identifies an order's campaign by its id, code, version and display name.
 */
package com.soltevik.echotime.data.billing

data class BillingOrderCampaign(
    val campaignId: String,
    val code: String,
    val version: Int,
    val displayName: String,
)
