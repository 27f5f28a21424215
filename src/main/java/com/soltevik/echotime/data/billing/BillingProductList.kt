/*
 * Wraps an ordered list of billing products as one value.
 */
package com.soltevik.echotime.data.billing

data class BillingProductList(val items: List<BillingProduct>)
