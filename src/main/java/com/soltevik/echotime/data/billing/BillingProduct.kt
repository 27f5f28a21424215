/*
 * Describes one purchasable product: its grants, benefits, per-store offers, campaign and
 * availability, with point totals worked out from its grants.
 */
package com.soltevik.echotime.data.billing

/**
 * Unless passed in, points and bonusPoints sum grant amounts by type, so PAID_POINTS 100 plus
 * BONUS_POINTS 20 gives 100 and 20, and no grants give 0.
 */
data class BillingProduct(
    val productId: String,
    val productCode: String,
    val displayName: String,
    val productType: String = "TIME_POINTS",
    val repeatable: Boolean = true,
    val grants: List<BillingCatalogGrant> = emptyList(),
    val guaranteedBenefits: List<BillingGuaranteedBenefit> = emptyList(),
    val offers: List<BillingProductOffer>,
    val campaign: BillingCatalogCampaign? = null,
    val available: Boolean = true,
    val unavailableReason: String? = null,
    val points: Int = grants.filter { it.type == "PAID_POINTS" }.sumOf { it.amount },
    val bonusPoints: Int = grants.filter { it.type == "BONUS_POINTS" }.sumOf { it.amount },
)
