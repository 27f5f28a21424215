/*
 * One catalog grant made of a type, an amount and a code that may be null.
 */
package com.soltevik.echotime.data.billing

data class BillingCatalogGrant(
    val type: String,
    val code: String?,
    val amount: Int
)
