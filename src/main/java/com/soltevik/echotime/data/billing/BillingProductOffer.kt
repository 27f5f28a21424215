/*
 * One provider and platform price for a product, kept as whole cents.
 */
package com.soltevik.echotime.data.billing

data class BillingProductOffer(
    val offerId: String,
    val provider: String,
    val platform: String,
    val channel: String,
    val externalProductId: String?,
    val currency: String,
    val amountCents: Int,
)
