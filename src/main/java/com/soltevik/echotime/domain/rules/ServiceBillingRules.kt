/*
 * Validation and display rules for paid AI service calls, covering price quotes, server operations
 * and locally stored recovery records. A quote is checked against its request by
 * isQuoteConsistent, and the confirmation helpers then decide whether the user may proceed.
 * Operations returned after creation, recovery, cancellation or an active-list fetch are checked
 * by the consistency functions, and several of them delegate to isRecoveredOperationConsistent.
 * Recovery records whose operation id is unknown collect not-found lookups through
 * noteLookupNotFound until isConfirmedNotCreated accepts them. The object keeps no mutable state,
 * time-dependent checks take the current time as a parameter, and mode and status strings are
 * compared after trim and uppercase.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.data.servicebilling.AiPrepareRecoveryInput
import com.soltevik.echotime.data.servicebilling.ServiceCapability
import com.soltevik.echotime.data.servicebilling.ServiceOperation
import com.soltevik.echotime.data.servicebilling.ServiceOperationRecovery
import com.soltevik.echotime.data.servicebilling.ServiceQuote
import com.soltevik.echotime.data.servicebilling.ServiceQuoteRequest

object ServiceBillingRules {
    /**
     * Lead time used by shouldRefreshUploadPlan: an upload plan counts as due for refresh once it
     * is within 15 seconds of expiring.
     */
    const val UploadRefreshLeadMillis: Long = 15_000L
    /**
     * Default minimum gap between the first and last not-found lookups before
     * isConfirmedNotCreated may report a recovery as never created.
     */
    const val MissingOperationLookupIntervalMillis: Long = 30_000L

    /**
     * A null capability means its state is unknown, so the pricing retry message is returned. A
     * null result means the capability is available and there is nothing to show. Reason codes are
     * matched after trim and uppercase, and a null or unrecognised reason gets the generic
     * unavailable message.
     */
    fun unavailableMessage(capability: ServiceCapability?): String? {
        if (capability == null) return "暂时无法确认费用，请稍后重试。"
        if (capability.available) return null
        return when (capability.unavailableReason?.trim()?.uppercase()) {
            "AI_DISABLED", "CAPABILITY_DISABLED" -> "当前 AI 功能暂未开放。"
            "BENEFIT_POLICY_UNAVAILABLE" -> "当前月额度信息暂不可用，请稍后重试。"
            "PRICING_UNAVAILABLE" -> "暂时无法确认费用，请稍后重试。"
            else -> "当前 AI 功能暂不可用。"
        }
    }

    /**
     * SHADOW and FREE both display as free. The quota count is shown as at least 1 even when
     * quotaUnits is 0. Unrecognised modes fall back to the retry text.
     */
    fun quoteChargeText(quote: ServiceQuote): String =
        when (quote.billingMode.trim().uppercase()) {
            "POINTS" -> "本次需要 ${quote.points} 时光点"
            "SHADOW" -> "本次免费"
            "QUOTA" -> "本次使用 ${quote.quotaUnits.coerceAtLeast(1)} 次额度"
            "FREE" -> "本次免费"
            else -> "暂时无法确认费用，请重试。"
        }

    /**
     * For POINTS, the balance captured when the quote was made is compared with the cost, and a
     * missing balance counts as 0; for example, points 5 with a null balance gives false. The
     * non-points modes always pass, and unknown modes never do.
     */
    fun hasEnoughPoints(quote: ServiceQuote): Boolean =
        when (quote.billingMode.trim().uppercase()) {
            "POINTS" -> (quote.availableTotalPointsAtQuote ?: 0) >= quote.points
            "SHADOW", "FREE", "QUOTA" -> true
            else -> false
        }

    fun isSupportedBillingMode(quote: ServiceQuote): Boolean =
        quote.billingMode.trim().uppercase() in
            setOf("FREE", "QUOTA", "POINTS", "SHADOW")

    /**
     * Because both checks must pass, a quote with an unrecognised mode can never be confirmed,
     * even though hasEnoughPoints would also reject it.
     */
    fun canConfirmQuote(quote: ServiceQuote): Boolean =
        isSupportedBillingMode(quote) && hasEnoughPoints(quote)

    /**
     * Confirmation is skipped only when the prompt is suppressed, no refresh is in progress and
     * the quote could be confirmed anyway, so an unaffordable quote still reaches the user.
     */
    fun shouldSkipQuoteConfirmation(
        suppressed: Boolean,
        quote: ServiceQuote,
        refreshing: Boolean,
    ): Boolean = suppressed && !refreshing && canConfirmQuote(quote)

    /**
     * A quote is accepted only if it echoes the request, carries amounts that are coherent for its
     * mode and capability, has a valid benefit ledger and has not expired.
     */
    fun isQuoteConsistent(
        request: ServiceQuoteRequest,
        quote: ServiceQuote,
        nowMillis: Long,
    ): Boolean {
        // Blank modes become null, so a blank mode and a missing mode compare equal in the
        // identity check below.
        val requestedMode = request.mode?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
        val quoteMode = quote.mode?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
        val benefit = quote.benefit
        val pricingMode = quote.billingMode.trim().uppercase()
        val capabilityCode = request.capabilityCode.trim()
        // A photo quote must come from a request with no mode, duration or size, and the quote
        // must have no bands and an image_ai benefit with filled identifiers. When quotaUnits is
        // positive, a quota source and enough remaining units are required; for example,
        // quotaUnits 2 with remainingUnits 1 fails. Otherwise quotaSource must be null.
        val isPhotoQuote = request.mode == null &&
            request.durationMillis == null &&
            request.sizeBytes == null &&
            pricingMode in PhotoBillingModes &&
            quote.durationBand == null &&
            quote.sizeBand == null &&
            quote.finalBand == null &&
            benefit != null &&
            benefit.policyVersionId.isNotBlank() &&
            benefit.capabilityFamily == "image_ai" &&
            benefit.periodKey.isNotBlank() &&
            benefit.levelCode.isNotBlank() &&
            if (quote.quotaUnits > 0) {
                !quote.quotaSource.isNullOrBlank() && benefit.remainingUnits >= quote.quotaUnits
            } else {
                quote.quotaSource == null
            }
        // A video quote needs a positive duration and size, POINTS or SHADOW pricing with positive
        // points, no quota or benefit, and all three bands filled.
        val isVideoQuote = capabilityCode == "video.describe" &&
            (request.durationMillis ?: 0L) > 0L &&
            (request.sizeBytes ?: 0L) > 0L &&
            pricingMode in CredentialBillingModes &&
            quote.points > 0 &&
            quote.quotaUnits == 0 &&
            quote.quotaSource == null &&
            benefit == null &&
            !quote.durationBand.isNullOrBlank() &&
            !quote.sizeBand.isNullOrBlank() &&
            !quote.finalBand.isNullOrBlank()
        // Checks that the amounts fit the billing mode, independent of capability: FREE carries
        // nothing, while QUOTA and POINTS each carry only their own amount.
        val normalizedPointsPricingValid = when (pricingMode) {
            "FREE" -> quote.points == 0 && quote.quotaUnits == 0
            // Shadow quotes may carry either a points amount or a quota amount, never both.
            "SHADOW" ->
                (quote.points > 0 && quote.quotaUnits == 0) ||
                    (quote.quotaUnits > 0 && quote.points == 0)
            "QUOTA" -> quote.quotaUnits > 0 && quote.points == 0
            "POINTS" -> quote.points > 0 && quote.quotaUnits == 0
            else -> false
        }
        // Only these three capability codes can pass. Video additionally requires the requested
        // mode to be FAST or QUALITY, and every other code is rejected.
        val pricingValid = when (capabilityCode) {
            "photo.ocr",
            "photo.describe",
            -> isPhotoQuote
            "video.describe" ->
                requestedMode in setOf("FAST", "QUALITY") &&
                    isVideoQuote
            else -> false
        }
        // POINTS quotes must report a balance, and negative balances are rejected in every mode.
        // The quote must expire strictly after now, which matches isExpired treating expiresAt
        // itself as expired.
        if (quote.quoteId.isBlank() ||
            quote.capabilityCode.trim() != request.capabilityCode.trim() ||
            quoteMode != requestedMode ||
            !isSupportedBillingMode(quote) ||
            quote.points < 0 ||
            quote.quotaUnits < 0 ||
            !normalizedPointsPricingValid ||
            !pricingValid ||
            (quote.availableTotalPointsAtQuote ?: 0) < 0 ||
            (pricingMode == "POINTS" && quote.availableTotalPointsAtQuote == null) ||
            quote.expiresAt <= nowMillis
        ) {
            // Any identity, mode, amount or expiry mismatch rejects the quote before the benefit
            // ledger is examined.
            return false
        }
        // Without a benefit the quote passes. Otherwise the ledger must add up, with sums done in
        // Long so Int values cannot overflow. For example, levelQuota 3 and entitlementQuota 7
        // require totalQuota 10. Remaining units are total minus settled minus held, floored at 0,
        // so total 10 with settled 7 and held 5 requires remainingUnits 0.
        return benefit == null || (
            benefit.periodStart >= 0L &&
                benefit.periodEnd > benefit.periodStart &&
                benefit.levelQuota >= 0 &&
                benefit.entitlementQuota >= 0 &&
                benefit.settledUnits >= 0 &&
                benefit.heldUnits >= 0 &&
                benefit.totalQuota.toLong() == benefit.levelQuota.toLong() +
                benefit.entitlementQuota &&
                benefit.remainingUnits.toLong() == (
                    benefit.totalQuota.toLong() -
                        benefit.settledUnits -
                        benefit.heldUnits
                    ).coerceAtLeast(0L)
            )
    }

    /**
     * Checks that a freshly created operation echoes the request id and quote, is RESERVED with
     * nothing settled and no resource bound, and that its reservation has not yet lapsed.
     */
    fun isCreatedOperationConsistent(
        clientRequestId: String,
        quote: ServiceQuote,
        operation: ServiceOperation,
        nowMillis: Long,
    ): Boolean {
        val operationMode = operation.billingMode.trim().uppercase()
        // Holds must cover the quoted cost exactly, in the currency the mode uses. For example,
        // POINTS quoted at 10 accepts bonus 4 plus paid 6. QUOTA holds exactly quotaUnits, and
        // SHADOW and FREE hold nothing.
        val heldPricingValid = when (operationMode) {
            "POINTS" ->
                operation.heldBonusPoints.toLong() + operation.heldPaidPoints ==
                    operation.quotedPoints.toLong() &&
                    operation.heldQuotaUnits == 0

            "SHADOW", "FREE" ->
                operation.heldBonusPoints == 0 &&
                    operation.heldPaidPoints == 0 &&
                    operation.heldQuotaUnits == 0

            "QUOTA" ->
                operation.heldQuotaUnits == operation.quotaUnits &&
                    operation.heldBonusPoints == 0 &&
                    operation.heldPaidPoints == 0

            else -> false
        }
        return operation.operationId.isNotBlank() &&
            operation.clientRequestId == clientRequestId &&
            operation.quoteId == quote.quoteId &&
            operation.capabilityCode == quote.capabilityCode &&
            operation.billingMode.trim().uppercase() == quote.billingMode.trim().uppercase() &&
            operation.quotedPoints == quote.points &&
            operation.quotaUnits == quote.quotaUnits &&
            operation.settledPoints == 0 &&
            operation.heldBonusPoints >= 0 &&
            operation.heldPaidPoints >= 0 &&
            operation.heldQuotaUnits >= 0 &&
            operation.status.trim().uppercase() == "RESERVED" &&
            operation.resourceType == null &&
            operation.resourceId == null &&
            operation.reservationExpiresAt > nowMillis &&
            heldPricingValid
    }

    /**
     * Validates an active operation reported by the server. A synthetic recovery is built from the
     * operation's own identifiers, so the identity comparisons in isRecoveredOperationConsistent
     * match trivially and only internal coherence is tested.
     */
    fun isActiveOperationSnapshotConsistent(
        operation: ServiceOperation,
        nowMillis: Long,
    ): Boolean {
        val status = operation.status.trim().uppercase()
        // Only RESERVED and RUNNING count as active, so terminal snapshots are rejected before the
        // recovery is built.
        if (status !in setOf("RESERVED", "RUNNING")) return false
        val recovery = ServiceOperationRecovery(
            "server-active",
            operation.clientRequestId,
            operation.quoteId,
            operation.capabilityCode,
            operation.operationId,
            operation.resourceId,
            null,
            null,
            operation.reservationExpiresAt,
            operation.updatedAt,
            serverDiscovered = true,
        )
        // These blank checks are needed because the synthetic recovery copies the same values, so
        // the equality checks downstream cannot detect blanks.
        return operation.clientRequestId.isNotBlank() &&
            operation.quoteId.isNotBlank() &&
            operation.capabilityCode.isNotBlank() &&
            isRecoveredOperationConsistent(recovery, operation, nowMillis)
    }

    /**
     * Validates an operation fetched for a stored recovery. Identity fields must match, optional
     * recovery fields constrain only when they are non-null, the status must be one of five known
     * values, and the amounts must be coherent.
     */
    fun isRecoveredOperationConsistent(
        recovery: ServiceOperationRecovery,
        operation: ServiceOperation,
        nowMillis: Long,
    ): Boolean {
        val status = operation.status.trim().uppercase()
        val operationMode = operation.billingMode.trim().uppercase()
        val isActive = status in setOf("RESERVED", "RUNNING")
        // These are the same per-mode amount rules as normalizedPointsPricingValid in
        // isQuoteConsistent, applied to the operation's quoted values.
        val pricingValid = when (operationMode) {
            "FREE" -> operation.quotedPoints == 0 && operation.quotaUnits == 0
            "SHADOW" ->
                (operation.quotedPoints > 0 && operation.quotaUnits == 0) ||
                    (operation.quotaUnits > 0 && operation.quotedPoints == 0)
            "QUOTA" -> operation.quotaUnits > 0 && operation.quotedPoints == 0
            "POINTS" -> operation.quotedPoints > 0 && operation.quotaUnits == 0
            else -> false
        }
        // Active operations must hold exactly their cost, as in isCreatedOperationConsistent.
        val heldAmountsValid = if (isActive) {
            when (operationMode) {
                "POINTS" ->
                    operation.heldBonusPoints.toLong() + operation.heldPaidPoints ==
                        operation.quotedPoints.toLong() &&
                        operation.heldQuotaUnits == 0

                "SHADOW", "FREE" ->
                    operation.heldBonusPoints == 0 &&
                        operation.heldPaidPoints == 0 &&
                        operation.heldQuotaUnits == 0

                "QUOTA" ->
                    operation.heldQuotaUnits == operation.quotaUnits &&
                        operation.heldBonusPoints == 0 &&
                        operation.heldPaidPoints == 0

                else -> false
            }
        } else {
            // Terminal operations must have released every hold.
            operation.heldBonusPoints == 0 &&
                operation.heldPaidPoints == 0 &&
                operation.heldQuotaUnits == 0
        }
        // A bound resource needs both a type and an id; otherwise neither may be present.
        val resourceIsAtomic =
            (operation.resourceType == null && operation.resourceId == null) ||
                (!operation.resourceType.isNullOrBlank() && !operation.resourceId.isNullOrBlank())
        // Only RESERVED operations must still be within their reservation, while other statuses
        // may be past it. Settled points must stay 0 while the operation is active.
        return operation.operationId.isNotBlank() &&
            operation.clientRequestId == recovery.clientRequestId &&
            operation.quoteId == recovery.quoteId &&
            operation.capabilityCode == recovery.capabilityCode &&
            (recovery.operationId == null || operation.operationId == recovery.operationId) &&
            (recovery.taskId == null || operation.resourceId == recovery.taskId) &&
            (
                recovery.reservationExpiresAt == null ||
                    operation.reservationExpiresAt == recovery.reservationExpiresAt
                ) &&
            status in setOf("RESERVED", "RUNNING", "SUCCEEDED", "FAILED", "CANCELED") &&
            operationMode in setOf(
                "FREE",
                "QUOTA",
                "POINTS",
                "SHADOW",
            ) &&
            pricingValid &&
            operation.quotedPoints >= 0 &&
            operation.settledPoints >= 0 &&
            (!isActive || operation.settledPoints == 0) &&
            operation.quotaUnits >= 0 &&
            operation.heldBonusPoints >= 0 &&
            operation.heldPaidPoints >= 0 &&
            operation.heldQuotaUnits >= 0 &&
            operation.reservationExpiresAt > 0L &&
            (status != "RESERVED" || operation.reservationExpiresAt > nowMillis) &&
            resourceIsAtomic &&
            heldAmountsValid
    }

    /**
     * A cancellation result must refer to the requested id on both the recovery and the operation,
     * be CANCELED with nothing settled, and also pass the general recovery check.
     */
    fun isCanceledOperationConsistent(
        recovery: ServiceOperationRecovery,
        requestedOperationId: String,
        operation: ServiceOperation,
        nowMillis: Long,
    ): Boolean =
        recovery.operationId == requestedOperationId &&
            operation.operationId == requestedOperationId &&
            operation.status.trim().uppercase() == "CANCELED" &&
            operation.settledPoints == 0 &&
            isRecoveredOperationConsistent(recovery, operation, nowMillis)

    /**
     * This check takes no clock, so it compares identity fields and the exact reservation deadline
     * but does not test expiry.
     */
    fun isPrepareRecoveryConsistent(
        recovery: ServiceOperationRecovery,
        operation: ServiceOperation,
        input: AiPrepareRecoveryInput,
    ): Boolean =
        recovery.clientRequestId == operation.clientRequestId &&
            recovery.quoteId == operation.quoteId &&
            recovery.capabilityCode == operation.capabilityCode &&
            recovery.operationId == operation.operationId &&
            recovery.reservationExpiresAt == operation.reservationExpiresAt &&
            input.operationId == operation.operationId &&
            input.clientRequestId.isNotBlank()

    /**
     * In addition to the prepare checks, the stored prepare input must equal the given input under
     * ==.
     */
    fun isTaskBindingRecoveryConsistent(
        recovery: ServiceOperationRecovery,
        operation: ServiceOperation,
        input: AiPrepareRecoveryInput,
    ): Boolean =
        isPrepareRecoveryConsistent(recovery, operation, input) &&
            recovery.aiPrepareInput == input

    /**
     * An update is accepted only for a recovery already bound to a task and prepare input with an
     * unchanged reservation deadline. The new plan deadline must lie in the future and not beyond
     * the reservation; for example, with now 1000 and reservation 5000, a plan of 5000 passes and
     * 5001 or 1000 fails.
     */
    fun isUploadDeadlineUpdateConsistent(
        recovery: ServiceOperationRecovery,
        operationId: String,
        uploadPlanExpiresAt: Long,
        reservationExpiresAt: Long,
        nowMillis: Long,
    ): Boolean =
        recovery.operationId == operationId &&
            recovery.taskId != null &&
            recovery.aiPrepareInput != null &&
            recovery.reservationExpiresAt == reservationExpiresAt &&
            uploadPlanExpiresAt > nowMillis &&
            uploadPlanExpiresAt <= reservationExpiresAt

    /**
     * A quote counts as expired at exactly expiresAt.
     */
    fun isExpired(quote: ServiceQuote, nowMillis: Long): Boolean = nowMillis >= quote.expiresAt

    /**
     * Only a reserved operation with no bound resource can be cancelled.
     */
    fun canCancelOperation(operation: ServiceOperation): Boolean =
        operation.status.trim().uppercase() == "RESERVED" && operation.resourceId == null

    /**
     * A refresh is never requested once the reservation has passed. For example, with the plan
     * expiring at 60_000 and the reservation at 120_000, a now of 45_000 gives true and 44_999
     * gives false.
     */
    fun shouldRefreshUploadPlan(
        uploadPlanExpiresAt: Long,
        reservationExpiresAt: Long,
        nowMillis: Long,
    ): Boolean =
        nowMillis < reservationExpiresAt &&
            nowMillis + UploadRefreshLeadMillis >= uploadPlanExpiresAt

    /**
     * The reservation counts as expired at exactly its deadline, the same inclusive boundary as
     * isExpired.
     */
    fun isReservationExpired(reservationExpiresAt: Long, nowMillis: Long): Boolean =
        nowMillis >= reservationExpiresAt

    /**
     * Codes are matched after trim and lowercase, and unknown codes get a generic label.
     */
    fun capabilityDisplayName(code: String): String =
        when (code.trim().lowercase()) {
            "video.describe" -> "视频 AI 描述"
            "photo.describe" -> "图片 AI 描述"
            "photo.ocr" -> "图片文字识别"
            else -> "AI 识别"
        }

    /**
     * Statuses outside the five known values fall back to a generic preparing label.
     */
    fun operationStatusText(operation: ServiceOperation): String =
        when (operation.status.trim().uppercase()) {
            "RESERVED" -> "准备中"
            "RUNNING" -> "正在处理"
            "SUCCEEDED" -> "已完成"
            "CANCELED" -> "已取消"
            "FAILED" -> "未完成"
            else -> "正在准备"
        }

    /**
     * The recovery's own key is preferred, with a fallback to the prepare input's key. Blank keys
     * become null, so they never match.
     */
    fun recoveryLocalMediaKey(recovery: ServiceOperationRecovery): String? =
        (recovery.localMediaKey ?: recovery.aiPrepareInput?.localMediaKey)
            ?.trim()
            ?.takeIf(String::isNotEmpty)

    /**
     * Reports whether any recovery other than the excluded request already uses this media key.
     */
    fun hasPendingMediaRecovery(
        recoveries: List<ServiceOperationRecovery>,
        localMediaKey: String,
        excludingClientRequestId: String? = null,
    ): Boolean {
        val key = localMediaKey.trim()
        // A blank key always reports pending.
        if (key.isEmpty()) return true
        return recoveries.any { recovery ->
            recovery.clientRequestId != excludingClientRequestId &&
                recoveryLocalMediaKey(recovery) == key
        }
    }

    fun noteLookupNotFound(
        recovery: ServiceOperationRecovery,
        checkedAt: Long,
    ): ServiceOperationRecovery {
        // Only recoveries without an operation id may record misses, and require throws otherwise.
        require(recovery.operationId == null)
        // Negative timestamps are clamped to 0, so the first-miss time can never be negative.
        val now = checkedAt.coerceAtLeast(0L)
        // The miss count is capped at 1000, and the first-miss time keeps the earliest recorded
        // value.
        val count = (recovery.lookupNotFoundCount + 1).coerceAtMost(1000)
        return recovery.copy(
            updatedAt = now,
            lookupNotFoundCount = count,
            firstLookupNotFoundAt = recovery.firstLookupNotFoundAt ?: now,
            lastLookupNotFoundAt = now,
        )
    }

    /**
     * Returns false if the quote expiry or either miss timestamp is missing.
     */
    fun isConfirmedNotCreated(
        recovery: ServiceOperationRecovery,
        nowMillis: Long,
        minimumLookupIntervalMillis: Long = MissingOperationLookupIntervalMillis,
    ): Boolean {
        val expiresAt = recovery.quoteExpiresAt ?: return false
        val first = recovery.firstLookupNotFoundAt ?: return false
        val last = recovery.lastLookupNotFoundAt ?: return false
        // Requires at least two misses spread over the minimum interval after the quote expired.
        return recovery.abandoned &&
            recovery.operationId == null &&
            expiresAt <= nowMillis &&
            recovery.lookupNotFoundCount >= 2 &&
            first >= 0 &&
            last >= first &&
            last <= nowMillis &&
            last - first >= minimumLookupIntervalMillis
    }

    /**
     * FREE is not listed here, so a FREE photo quote always fails isQuoteConsistent.
     */
    private val PhotoBillingModes = setOf(
        "QUOTA",
        "POINTS",
        "SHADOW",
    )
    /**
     * Video quotes must be priced in points, either charged through POINTS or shown free through
     * SHADOW.
     */
    private val CredentialBillingModes = setOf("POINTS", "SHADOW")
}
