/*
 * Converts a BillingRecoveryRecord to a flat JSON string and back, moving the nested request's
 * fields up to top-level keys beside the record's own. decode reads the same key names that encode
 * writes, and only decode reshapes the stage.
 */
package com.soltevik.echotime.data.billing

import java.util.Locale

import org.json.JSONObject

internal object BillingRecoveryJson {
    /**
     * The stage is written exactly as held, because case and blank handling happen only on decode.
     */
    fun encode(record: BillingRecoveryRecord): String = JSONObject()
        .put("userId", record.userId)
        .putNullable("orderId", record.orderId)
        .put("offerId", record.request.offerId)
        .put("clientPlatform", record.request.clientPlatform)
        .put("clientChannel", record.request.clientChannel)
        .put("clientRequestId", record.request.clientRequestId)
        .putNullable("expectedCampaignId", record.request.expectedCampaignId)
        .putNullable("expectedCampaignVersion", record.request.expectedCampaignVersion)
        .putNullable("paymentType", record.paymentType)
        .put("stage", record.stage)
        .putNullable("orderReadyAt", record.orderReadyAt)
        .put("updatedAt", record.updatedAt)
        .toString()

    /**
     * Any failure inside the block, such as text that won't parse or a missing userId, offerId,
     * clientPlatform, clientChannel or clientRequestId, returns null instead of throwing. A
     * missing updatedAt reads as 0.
     */
    fun decode(json: String): BillingRecoveryRecord? = runCatching {
        val value = JSONObject(json)
        BillingRecoveryRecord(
            userId = value.getString("userId"),
            orderId = value.optStringOrNull("orderId"),
            request = BillingOrderRequest(
                offerId = value.getString("offerId"),
                clientPlatform = value.getString("clientPlatform"),
                clientChannel = value.getString("clientChannel"),
                clientRequestId = value.getString("clientRequestId"),
                expectedCampaignId = value.optStringOrNull("expectedCampaignId"),
                expectedCampaignVersion = value.optIntOrNull("expectedCampaignVersion")
            ),
            paymentType = value.optStringOrNull("paymentType"),
            updatedAt = value.optLong("updatedAt", 0L),
            // Normalised to upper case; a blank stage falls back to CREATING
            stage = value.optString("stage", "CREATING")
                .trim()
                .uppercase(Locale.ROOT)
                .ifBlank { "CREATING" },
            orderReadyAt = value.optLongOrNull("orderReadyAt")
        )
    }.getOrNull()
}
