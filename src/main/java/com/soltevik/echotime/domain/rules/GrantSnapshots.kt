package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.data.billing.BillingCatalogGrant
import com.soltevik.echotime.data.billing.BillingGuaranteedBenefit
import com.soltevik.echotime.data.billing.BillingOrderGrant

/** Convert a catalog grant into a normalized snapshot under the given source. */
internal fun BillingCatalogGrant.toSnapshot(source: String): GrantSnapshot = GrantSnapshot(
    source = source.trim().uppercase(),
    type = type.trim().uppercase(),
    code = code.orEmpty(),
    amount = amount
)

/** Convert an order grant into a normalized snapshot. */
internal fun BillingOrderGrant.toSnapshot(): GrantSnapshot = GrantSnapshot(
    source = source.trim().uppercase(),
    type = type.trim().uppercase(),
    code = code.orEmpty(),
    amount = amount
)

/** Convert an order grant into a normalized snapshot that keeps its sequence. */
internal fun BillingOrderGrant.toFrozenSnapshot(): FrozenOrderGrantSnapshot = FrozenOrderGrantSnapshot(
    sequence = sequence,
    source = source.trim().uppercase(),
    type = type.trim().uppercase(),
    code = code.orEmpty(),
    amount = amount
)

/** Convert a server guaranteed-benefit version into a normalized immutable snapshot. */
internal fun BillingGuaranteedBenefit.toSnapshot(): BenefitSnapshot = BenefitSnapshot(
    code = code,
    displayName = displayName,
    amount = amount,
    unit = unit,
    capabilityFamily = capabilityFamily,
    capabilityCodes = capabilityCodes.sorted().joinToString("\u0000"),
    periodType = periodType,
    timeZone = timeZone,
    carryOver = carryOver,
    validityType = validityType
)
