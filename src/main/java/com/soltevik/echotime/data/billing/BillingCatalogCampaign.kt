/*
 * Describes a versioned catalog campaign and the list of grants it carries.
 */
package com.soltevik.echotime.data.billing

data class BillingCatalogCampaign(
    val campaignId: String,
    val code: String,
    val version: Int,
    val displayName: String,
    val grants: List<BillingCatalogGrant>
)
