// A STAND-IN, not the real service: billing (/api/v1/billing/*), service charging (/api/v1/services/*) and photo
// batches (/api/v1/ai/photo-batches*) of api.sample-host.example, held in memory. It answers as for an unpaid
// account: 0 time points, growth level 0 with a small monthly image quota, no entitlements; orders are created with
// the payload their provider needs and stay unpaid (sync answers billing_payment_unconfirmed) unless a test calls
// StubServers.setPaid. A photo within the monthly quota is charged as QUOTA; video AI takes points only, so an unpaid
// account cannot confirm it; batches need the enhanced package (StubServers.setEnhanced).
package stubs

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONObject

private const val ENHANCED = "entitlement.companion_enhanced"
private const val ENHANCED_MONTHLY_QUOTA = 30
private const val PHOTO_POINTS = 2
private const val QUOTE_MILLIS = 10 * 60 * 1000L
private const val RESERVATION_MILLIS = 30 * 60 * 1000L
private val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

private class Grant(val type: String, val code: String?, val amount: Int)
private class Offer(val offerId: String, val provider: String, val amountCents: Int)
private class Product(
    val productId: String, val productCode: String, val displayName: String, val productType: String,
    val repeatable: Boolean, val grants: List<Grant>, val benefits: List<JSONObject>, val offers: List<Offer>
)

private val imageQuotaBenefit = obj(
    "code" to "image_ai_monthly_quota", "displayName" to "每月图片 AI 额度", "amount" to ENHANCED_MONTHLY_QUOTA, "unit" to "USES",
    "capabilityFamily" to "image_ai", "capabilityCodes" to listOf("photo.describe", "photo.ocr"), "periodType" to "CALENDAR_MONTH",
    "timeZone" to "Asia/Shanghai", "carryOver" to false, "validityType" to "LONG_TERM"
)

private val products = listOf(
    Product(
        "prod_points_60", "time_points_60", "60 时光点", "TIME_POINTS", true,
        listOf(Grant("PAID_POINTS", null, 60), Grant("BONUS_POINTS", null, 6)), emptyList(),
        listOf(Offer("offer_points_60_alipay", "ALIPAY_APP", 600), Offer("offer_points_60_wechat", "WECHAT_APP", 600))
    ),
    Product(
        "prod_companion_enhanced", "companion_enhanced", "时光相伴·增强权益包", "ENTITLEMENT", false,
        listOf(Grant("ENTITLEMENT", ENHANCED, 1), Grant("BONUS_POINTS", null, 30)), listOf(imageQuotaBenefit),
        listOf(Offer("offer_enhanced_alipay", "ALIPAY_APP", 1800), Offer("offer_enhanced_wechat", "WECHAT_APP", 1800))
    )
)

/** Growth levels: level, code, name, minimum growth value, monthly image quota of the level. */
private class Level(val level: Int, val code: String, val name: String, val minValue: Int, val imageQuota: Int)
private val levels = listOf(Level(0, "L0", "新朋友", 0, 3), Level(1, "L1", "老朋友", 100, 10), Level(2, "L2", "挚友", 500, 20))

private class Order(val orderId: String, val userId: String, val clientRequestId: String, val product: Product, val offer: Offer, val outTradeNo: String) {
    var status = "CREATED"
    val createdAt = System.currentTimeMillis()
    var paidAt: Long? = null
    var fulfilledAt: Long? = null
    val payment: JSONObject = paymentFor(this)
}

private class Quote(
    val quoteId: String, val userId: String, val capabilityCode: String, val billingMode: String,
    val points: Int, val quotaUnits: Int, val expiresAt: Long
) {
    var used = false
}

internal class StubOperation(
    val operationId: String, val userId: String, val clientRequestId: String, val capabilityCode: String,
    val quoteId: String, val billingMode: String, val quotedPoints: Int, val quotaUnits: Int
) {
    val createdAt = System.currentTimeMillis()
    val reservationExpiresAt = createdAt + RESERVATION_MILLIS
    var updatedAt = createdAt
    var status = "RESERVED"
    var settledPoints = 0
    var heldBonus = 0
    var heldPaid = 0
    var heldUnits = 0
    var resourceType: String? = null
    var resourceId: String? = null
    var failureCode: String? = null
    var startedAt: Long? = null
    var finishedAt: Long? = null
    val active get() = status == "RESERVED" || status == "RUNNING"

    fun json() = obj(
        "operationId" to operationId, "clientRequestId" to clientRequestId, "capabilityCode" to capabilityCode,
        "quoteId" to quoteId, "resourceType" to resourceType, "resourceId" to resourceId, "billingMode" to billingMode,
        "quotedPoints" to quotedPoints, "settledPoints" to settledPoints, "quotaUnits" to quotaUnits, "status" to status,
        "heldBonusPoints" to heldBonus, "heldPaidPoints" to heldPaid, "heldQuotaUnits" to heldUnits,
        "reservationExpiresAt" to reservationExpiresAt, "failureCode" to failureCode, "createdAt" to createdAt,
        "updatedAt" to updatedAt, "startedAt" to startedAt, "finishedAt" to finishedAt
    )
}

/** Everything billing keeps for one account. */
private class Holder(val userId: String) {
    var paid = 0
    var bonus = 0
    var heldPaid = 0
    var heldBonus = 0
    var lifetimePaid = 0
    var growthValue = 0
    var updatedAt: Long? = null
    var enhancedAt: Long? = null
    var periodKey = ""
    var settledUnits = 0
    var heldUnits = 0
    val ledger = mutableListOf<JSONObject>()
    val available get() = paid + bonus - heldPaid - heldBonus
    val level get() = levels.last { growthValue >= it.minValue }
}

private class Batch(val batchId: String, val clientRequestId: String, val keys: List<String>, val maxPoints: Int, val queueId: String?) {
    val operations = mutableMapOf<Int, StubOperation>()
    var stopped = false
}

private val random = SecureRandom()
private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

private fun paymentFor(order: Order): JSONObject = if (order.offer.provider == "ALIPAY_APP") {
    // A real alipay.trade.app.pay order string carries out_trade_no, total_amount and subject
    // inside biz_content and is signed with the merchant's RSA key. Here they are top-level
    // parameters, and the sign is an unkeyed SHA-256 hex of them.
    val fields = "app_id=stub-alipay-echotime&method=alipay.trade.app.pay&out_trade_no=${order.outTradeNo}" +
        "&total_amount=${"%.2f".format(order.offer.amountCents / 100.0)}&subject=${URLEncoder.encode(order.product.displayName, "UTF-8")}"
    obj("type" to "alipay_order_string", "payload" to mapOf("orderString" to "$fields&sign=${sha256(fields)}"))
} else {
    val payload = linkedMapOf(
        "appId" to "wx-stub-echotime", "partnerId" to "stub-partner", "prepayId" to "wx${hex(12)}",
        "packageValue" to "Sign=WXPay", "nonceStr" to hex(8), "timestamp" to (order.createdAt / 1000).toString()
    )
    // WeChat Pay's APIv2 sign is keyed with the merchant secret over the parameters sorted by
    // name. Here it is an uppercase SHA-256 of the fields in insertion order, with no key.
    payload["sign"] = sha256(payload.entries.joinToString("&") { "${it.key}=${it.value}" }).uppercase()
    obj("type" to "wechat_app_pay", "payload" to payload)
}

internal object StubBilling {
    private val holders = mutableMapOf<String, Holder>()
    private val orders = mutableListOf<Order>()
    private val quotes = mutableListOf<Quote>()
    private val operations = mutableListOf<StubOperation>()
    private val queues = mutableMapOf<String, IntArray>()
    private val batches = mutableMapOf<String, Batch>()
    private var next = 1

    @Synchronized
    fun reset() {
        holders.clear(); orders.clear(); quotes.clear(); operations.clear(); queues.clear(); batches.clear()
    }

    @Synchronized
    fun setPoints(account: StubAccount, paidPoints: Int) {
        val holder = holder(account.userId)
        val delta = paidPoints - holder.paid
        holder.paid = paidPoints
        holder.lifetimePaid += delta.coerceAtLeast(0)
        record(holder, null, delta, 0, "TEST_ADJUSTMENT")
    }

    @Synchronized
    fun setEnhanced(account: StubAccount, owned: Boolean) {
        holder(account.userId).enhancedAt = if (owned) System.currentTimeMillis() else null
    }

    @Synchronized
    fun setPaid(orderId: String) {
        val order = orders.firstOrNull { it.orderId == orderId } ?: error("no order $orderId")
        if (order.status == "CREATED" || order.status == "PAYING") {
            order.status = "PAID"
            order.paidAt = System.currentTimeMillis()
        }
    }

    @Synchronized
    fun handle(call: StubCall): Any? {
        val path = call.path.removePrefix("/api/v1/")
        if (!path.startsWith("billing/") && !path.startsWith("services/") && !path.startsWith("ai/photo-batches")) return null
        val account = StubAccounts.user(call)
        val holder = holder(account.userId)
        return billing(call, holder) ?: services(call, holder) ?: batches(call, holder)
    }

    // ---- billing ----

    private fun billing(call: StubCall, holder: Holder): Any? = when {
        call.at("GET", "billing/catalog") -> obj("items" to products.map { product ->
            val offers = product.offers.filter { call.query["platform"] == "android" && call.query["channel"] == "official_apk" }
            val reason = when {
                product.repeatable -> null
                holder.enhancedAt != null -> "ALREADY_OWNED"
                orders.any { it.userId == holder.userId && it.product === product && it.status in PENDING } -> "PURCHASE_PENDING"
                else -> null
            }
            obj(
                "productId" to product.productId, "productCode" to product.productCode, "displayName" to product.displayName,
                "productType" to product.productType, "repeatable" to product.repeatable, "available" to (reason == null),
                "unavailableReason" to reason, "grants" to product.grants.map { obj("type" to it.type, "code" to it.code, "amount" to it.amount) },
                "guaranteedBenefits" to product.benefits, "offers" to offers.map {
                    obj(
                        "offerId" to it.offerId, "provider" to it.provider, "platform" to "android", "channel" to "official_apk",
                        "currency" to "CNY", "amountCents" to it.amountCents
                    )
                }
            )
        })
        call.at("GET", "billing/wallet") -> wallet(holder)
        call.at("GET", "billing/ledger") -> {
            val limit = call.int("limit", 20).coerceIn(1, 100)
            val offset = call.int("offset", 0).coerceAtLeast(0)
            obj("items" to holder.ledger.asReversed().drop(offset).take(limit), "limit" to limit, "offset" to offset)
        }
        call.at("GET", "billing/entitlements") -> obj("items" to listOfNotNull(holder.enhancedAt?.let {
            obj(
                "code" to ENHANCED, "displayName" to "时光相伴·增强权益包", "status" to "ACTIVE",
                "guaranteedImageAiMonthlyQuota" to ENHANCED_MONTHLY_QUOTA, "grantedAt" to it
            )
        }))
        call.at("GET", "billing/benefits") -> obj(
            "levelCode" to holder.level.code, "levelName" to holder.level.name, "growthValue" to holder.growthValue,
            "imageAi" to benefit(holder), "activeEntitlements" to listOfNotNull(holder.enhancedAt?.let { ENHANCED })
        )
        call.at("POST", "billing/orders") -> createOrder(call.json(), holder)
        call.at("GET", "billing/orders/by-request") -> orderJson(
            orders.firstOrNull { it.userId == holder.userId && it.clientRequestId == call.query["clientRequestId"] } ?: orderNotFound()
        )
        call.at("GET", "billing/orders/pending") -> obj("items" to orders.filter {
            it.userId == holder.userId && it.status in PENDING && it.product.productType == "ENTITLEMENT" &&
                (call.query["productCode"] == null || call.query["productCode"] == it.product.productCode)
        }.map {
            obj(
                "order" to orderJson(it), "originalPlatform" to "android", "originalChannel" to "official_apk",
                "canRetryOnCurrentPlacement" to true, "retryRequest" to obj(
                    "offerId" to it.offer.offerId, "clientPlatform" to "android", "clientChannel" to "official_apk",
                    "clientRequestId" to it.clientRequestId
                )
            )
        })
        call.at("GET", "billing/orders/*") -> orderJson(order(holder, call.args[0]))
        call.at("POST", "billing/orders/*/cancel") -> {
            val order = order(holder, call.args[0])
            when (order.status) {
                "CREATED", "PAYING" -> order.status = "CLOSED"
                "CLOSED" -> Unit
                else -> throw StubError(409, "billing_order_not_cancelable", "订单已支付，无法取消。")
            }
            orderJson(order)
        }
        call.at("POST", "billing/recharge-orders/*/sync") -> {
            val order = order(holder, call.args[0])
            when (order.status) {
                "CREATED", "PAYING" -> throw StubError(409, "billing_payment_unconfirmed", "尚未确认支付结果。")
                "PAID" -> fulfil(order, holder)
            }
            orderJson(order)
        }
        else -> null
    }

    private val PENDING = setOf("CREATED", "PAYING", "PAID")

    private fun wallet(holder: Holder): JSONObject {
        val level = holder.level
        val nextLevel = levels.firstOrNull { it.level == level.level + 1 }
        return obj(
            "paidPointsBalance" to holder.paid, "bonusPointsBalance" to holder.bonus, "totalTimePointsBalance" to holder.paid + holder.bonus,
            "heldPaidPoints" to holder.heldPaid, "heldBonusPoints" to holder.heldBonus, "availablePaidPoints" to holder.paid - holder.heldPaid,
            "availableBonusPoints" to holder.bonus - holder.heldBonus, "availableTotalPoints" to holder.available,
            "lifetimePaidPoints" to holder.lifetimePaid, "growthValue" to holder.growthValue, "balanceName" to "时光点",
            "growthValueName" to "时光值", "updatedAt" to holder.updatedAt, "growth" to obj(
                "level" to level.level, "levelCode" to level.code, "displayName" to level.name, "minTimeValue" to level.minValue,
                "nextLevel" to nextLevel?.let { obj("level" to it.level, "levelCode" to it.code, "displayName" to it.name, "minTimeValue" to it.minValue) },
                "timeValueToNext" to nextLevel?.let { it.minValue - holder.growthValue }
            )
        )
    }

    private fun createOrder(body: JSONObject, holder: Holder): JSONObject {
        val clientRequestId = body.required("clientRequestId")
        orders.firstOrNull { it.userId == holder.userId && it.clientRequestId == clientRequestId }?.let { return orderJson(it) }
        if (body.text("clientPlatform") != "android" || body.text("clientChannel") != "official_apk") {
            throw StubError(409, "billing_offer_unavailable", "当前渠道不支持该商品。")
        }
        if (body.text("expectedCampaignId") != null) throw StubError(409, "billing_campaign_changed", "活动已变化，请刷新后重试。")
        val offerId = body.required("offerId")
        val product = products.firstOrNull { product -> product.offers.any { it.offerId == offerId } }
            ?: throw StubError(409, "billing_offer_unavailable", "该商品暂不可购买。")
        if (!product.repeatable && holder.enhancedAt != null) throw StubError(409, "billing_product_already_owned", "已拥有该权益包。")
        if (!product.repeatable && orders.any { it.userId == holder.userId && it.product === product && it.status in PENDING }) {
            throw StubError(409, "billing_purchase_pending", "已有待支付的订单。")
        }
        val number = next++
        val outTradeNo = "ET" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(ZonedDateTime.now(ZONE)) + "%04d".format(number)
        val order = Order("ord_$number", holder.userId, clientRequestId, product, product.offers.first { it.offerId == offerId }, outTradeNo)
        orders += order
        StubServers.log("order ${order.orderId} created for ${holder.userId}: ${product.displayName} via ${order.offer.provider} (unpaid)")
        return orderJson(order)
    }

    private fun order(holder: Holder, orderId: String): Order =
        orders.firstOrNull { it.orderId == orderId && it.userId == holder.userId } ?: orderNotFound()

    private fun orderNotFound(): Nothing = throw StubError(404, "billing_order_not_found", "订单不存在。")

    private fun orderJson(order: Order): JSONObject {
        val applyStatus = when (order.status) {
            "FULFILLED" -> "APPLIED"
            "CLOSED" -> "CANCELED"
            else -> "PENDING"
        }
        val grants = order.product.grants
        return obj(
            "orderId" to order.orderId, "clientRequestId" to order.clientRequestId, "productDisplayName" to order.product.displayName,
            "provider" to order.offer.provider, "status" to order.status, "outTradeNo" to order.outTradeNo,
            "amountCents" to order.offer.amountCents, "currency" to "CNY",
            "points" to grants.filter { it.type == "PAID_POINTS" }.sumOf { it.amount },
            "bonusPoints" to grants.filter { it.type == "BONUS_POINTS" }.sumOf { it.amount },
            "productType" to order.product.productType,
            "grants" to grants.mapIndexed { index, grant ->
                obj(
                    "sequence" to index + 1, "type" to grant.type, "code" to grant.code, "amount" to grant.amount,
                    "source" to "PRODUCT", "applyStatus" to applyStatus
                )
            },
            "guaranteedBenefits" to order.product.benefits, "payment" to order.payment, "createdAt" to order.createdAt,
            "paidAt" to order.paidAt, "fulfilledAt" to order.fulfilledAt
        )
    }

    private fun fulfil(order: Order, holder: Holder) {
        var paid = 0
        var bonus = 0
        for (grant in order.product.grants) when (grant.type) {
            "PAID_POINTS" -> paid += grant.amount
            "BONUS_POINTS" -> bonus += grant.amount
            "ENTITLEMENT" -> if (grant.code == ENHANCED) holder.enhancedAt = System.currentTimeMillis()
        }
        holder.paid += paid
        holder.bonus += bonus
        holder.lifetimePaid += paid
        holder.growthValue += order.offer.amountCents / 10
        record(holder, order.orderId, paid, bonus, "ORDER_FULFILLED")
        order.status = "FULFILLED"
        order.fulfilledAt = System.currentTimeMillis()
    }

    private fun record(holder: Holder, orderId: String?, paidDelta: Int, bonusDelta: Int, reason: String) {
        val now = System.currentTimeMillis()
        holder.updatedAt = now
        holder.ledger += obj(
            "id" to "led_${next++}", "orderId" to orderId, "direction" to if (paidDelta + bonusDelta >= 0) "CREDIT" else "DEBIT",
            "paidPointsDelta" to paidDelta, "bonusPointsDelta" to bonusDelta, "paidBalanceAfter" to holder.paid,
            "bonusBalanceAfter" to holder.bonus, "reason" to reason, "createdAt" to now
        )
    }

    // ---- the monthly image quota ----

    private fun holder(userId: String): Holder = holders.getOrPut(userId) { Holder(userId) }.also { holder ->
        val key = DateTimeFormatter.ofPattern("yyyy-MM").format(ZonedDateTime.now(ZONE))
        if (holder.periodKey != key) {
            holder.periodKey = key
            holder.settledUnits = 0
        }
    }

    private fun totalQuota(holder: Holder) = holder.level.imageQuota + if (holder.enhancedAt != null) ENHANCED_MONTHLY_QUOTA else 0

    private fun remainingUnits(holder: Holder) = (totalQuota(holder) - holder.settledUnits - holder.heldUnits).coerceAtLeast(0)

    private fun benefit(holder: Holder): JSONObject {
        val start = ZonedDateTime.now(ZONE).withDayOfMonth(1).toLocalDate().atStartOfDay(ZONE)
        return obj(
            "policyVersionId" to "stub-image-ai-v1", "capabilityFamily" to "image_ai", "periodKey" to holder.periodKey,
            "periodStart" to start.toInstant().toEpochMilli(), "periodEnd" to start.plusMonths(1).toInstant().toEpochMilli(),
            "levelCode" to holder.level.code, "levelQuota" to holder.level.imageQuota,
            "entitlementQuota" to if (holder.enhancedAt != null) ENHANCED_MONTHLY_QUOTA else 0,
            "settledUnits" to holder.settledUnits, "heldUnits" to holder.heldUnits, "totalQuota" to totalQuota(holder),
            "remainingUnits" to remainingUnits(holder)
        )
    }

    // ---- services: capabilities, quotes, operations ----

    private fun services(call: StubCall, holder: Holder): Any? = when {
        call.at("GET", "services/capabilities") -> obj("items" to listOf(
            capability("photo.describe", "图片 AI 描述", "image_ai", "QUOTA_OR_POINTS", emptyList()),
            capability("photo.ocr", "图片文字识别", "image_ai", "QUOTA_OR_POINTS", emptyList()),
            capability("video.describe", "视频 AI 描述", "video_ai", "POINTS", listOf("FAST", "QUALITY"))
        ))
        call.at("POST", "services/quotes") -> quote(call.json(), holder)
        call.at("POST", "services/operations") -> {
            val body = call.json()
            val clientRequestId = body.required("clientRequestId")
            val quoteId = body.required("quoteId")
            val existing = operations.firstOrNull { it.userId == holder.userId && it.clientRequestId == clientRequestId }
            if (existing != null) {
                if (existing.quoteId != quoteId) throw StubError(409, "service_quote_mismatch", "请求与报价不一致。")
                existing.json()
            } else {
                val quote = quotes.firstOrNull { it.quoteId == quoteId && it.userId == holder.userId }
                    ?: throw StubError(409, "service_quote_mismatch", "报价不存在。")
                if (quote.used) throw StubError(409, "service_quote_already_used", "报价已使用。")
                if (quote.expiresAt <= System.currentTimeMillis()) throw StubError(409, "service_quote_expired", "报价已过期，请重新确认。")
                reserve(holder, clientRequestId, quote.capabilityCode, quote.quoteId, quote.billingMode, quote.points, quote.quotaUnits)
                    .also { quote.used = true }.json()
            }
        }
        call.at("GET", "services/operations/lookup") -> (operations.firstOrNull {
            it.userId == holder.userId && it.clientRequestId == call.query["clientRequestId"]
        } ?: throw StubError(404, "not_found", "操作不存在。")).let { expire(it).json() }
        call.at("GET", "services/operations/active") -> {
            val limit = call.int("limit", 50).coerceIn(1, 100)
            val offset = call.int("offset", 0).coerceAtLeast(0)
            val active = operations.filter { it.userId == holder.userId && expire(it).active }
            obj("items" to active.drop(offset).take(limit).map { it.json() }, "limit" to limit, "offset" to offset)
        }
        call.at("GET", "services/operations/*") -> operation(holder.userId, call.args[0]).json()
        call.at("POST", "services/operations/*/cancel") -> {
            val operation = operation(holder.userId, call.args[0])
            if (operation.status == "RESERVED" && operation.resourceId == null) finish(operation, "CANCELED", null)
            if (operation.status != "CANCELED") throw StubError(409, "ai_task_state_invalid", "操作已开始，无法取消。")
            operation.json()
        }
        else -> null
    }

    private fun capability(code: String, name: String, family: String, chargeMode: String, modes: List<String>) = obj(
        "code" to code, "displayName" to name, "capabilityFamily" to family, "chargeMode" to chargeMode,
        "modes" to modes, "available" to true, "runtimeMode" to "LIVE"
    )

    private fun quote(body: JSONObject, holder: Holder): JSONObject {
        val capabilityCode = body.required("capabilityCode")
        body.required("clientRequestId")
        val now = System.currentTimeMillis()
        val quoteId = "quo_${next++}"
        return when (capabilityCode) {
            "photo.describe", "photo.ocr" -> {
                if (body.has("mode") || body.has("durationMillis") || body.has("sizeBytes")) {
                    throw StubError(400, "bad_request", "图片报价不带模式、时长或大小。")
                }
                val quota = remainingUnits(holder) >= 1
                val quote = Quote(quoteId, holder.userId, capabilityCode, if (quota) "QUOTA" else "POINTS", if (quota) 0 else PHOTO_POINTS, if (quota) 1 else 0, now + QUOTE_MILLIS)
                quotes += quote
                val levelLeft = holder.level.imageQuota - holder.settledUnits - holder.heldUnits > 0
                obj(
                    "quoteId" to quoteId, "capabilityCode" to capabilityCode, "billingMode" to quote.billingMode,
                    "points" to quote.points, "quotaUnits" to quote.quotaUnits,
                    "quotaSource" to if (quota) (if (levelLeft) "LEVEL_MONTHLY" else "ENTITLEMENT_MONTHLY") else null,
                    "benefit" to benefit(holder), "availableTotalPointsAtQuote" to holder.available, "expiresAt" to quote.expiresAt
                )
            }
            "video.describe" -> {
                val mode = body.text("mode")?.uppercase()
                val duration = body.optLong("durationMillis", 0)
                val size = body.optLong("sizeBytes", 0)
                if (mode !in setOf("FAST", "QUALITY") || duration <= 0 || size <= 0) throw StubError(400, "bad_request", "视频报价参数不完整。")
                val durationBand = when { duration <= 60_000 -> 1; duration <= 180_000 -> 2; else -> 3 }
                val sizeBand = when { size <= 50L shl 20 -> 1; size <= 200L shl 20 -> 2; else -> 3 }
                val finalBand = maxOf(durationBand, sizeBand)
                val points = (if (mode == "FAST") 10 else 20) * finalBand
                quotes += Quote(quoteId, holder.userId, capabilityCode, "POINTS", points, 0, now + QUOTE_MILLIS)
                obj(
                    "quoteId" to quoteId, "capabilityCode" to capabilityCode, "mode" to mode, "billingMode" to "POINTS",
                    "points" to points, "quotaUnits" to 0, "durationBand" to "D$durationBand", "sizeBand" to "S$sizeBand",
                    "finalBand" to "B$finalBand", "availableTotalPointsAtQuote" to holder.available, "expiresAt" to now + QUOTE_MILLIS
                )
            }
            else -> throw StubError(409, "service_capability_unavailable", "该功能暂未开放。")
        }
    }

    /** Holds the quota units or points of a new RESERVED operation, or answers why it cannot be paid. */
    private fun reserve(
        holder: Holder, clientRequestId: String, capabilityCode: String, quoteId: String,
        billingMode: String, points: Int, quotaUnits: Int
    ): StubOperation {
        if (billingMode == "QUOTA" && remainingUnits(holder) < quotaUnits) throw StubError(409, "service_confirmation_required", "额度或费用已更新，请重新确认。")
        if (billingMode == "POINTS" && holder.available < points) throw StubError(409, "billing_insufficient_points", "时光点余额不足。")
        val operation = StubOperation("op_${next++}", holder.userId, clientRequestId, capabilityCode, quoteId, billingMode, points, quotaUnits)
        if (billingMode == "QUOTA") {
            operation.heldUnits = quotaUnits
            holder.heldUnits += quotaUnits
        } else {
            operation.heldBonus = minOf(points, holder.bonus - holder.heldBonus)
            operation.heldPaid = points - operation.heldBonus
            holder.heldBonus += operation.heldBonus
            holder.heldPaid += operation.heldPaid
        }
        operations += operation
        return operation
    }

    /** Ends an operation: SUCCEEDED settles its holds (quota used, points paid), any other end releases them. */
    private fun finish(operation: StubOperation, status: String, failureCode: String?) {
        if (!operation.active) return
        val holder = holder(operation.userId)
        holder.heldUnits -= operation.heldUnits
        holder.heldBonus -= operation.heldBonus
        holder.heldPaid -= operation.heldPaid
        if (status == "SUCCEEDED") {
            holder.settledUnits += operation.heldUnits
            holder.bonus -= operation.heldBonus
            holder.paid -= operation.heldPaid
            operation.settledPoints = operation.heldBonus + operation.heldPaid
            if (operation.settledPoints > 0) record(holder, null, -operation.heldPaid, -operation.heldBonus, "SERVICE_${operation.capabilityCode}")
        }
        operation.heldUnits = 0
        operation.heldBonus = 0
        operation.heldPaid = 0
        operation.status = status
        operation.failureCode = failureCode
        operation.finishedAt = System.currentTimeMillis()
        operation.updatedAt = operation.finishedAt!!
    }

    private fun expire(operation: StubOperation): StubOperation {
        if (operation.status == "RESERVED" && operation.reservationExpiresAt <= System.currentTimeMillis()) {
            finish(operation, "CANCELED", "reservation_expired")
        }
        return operation
    }

    private fun operation(userId: String, operationId: String): StubOperation =
        operations.firstOrNull { it.operationId == operationId && it.userId == userId }?.let(::expire)
            ?: throw StubError(404, "not_found", "操作不存在。")

    // ---- what the AI stand-in asks of an operation ----

    /** The RESERVED operation an AI task is prepared for: named by id or client request id, else the newest free one. */
    @Synchronized
    fun operationForTask(account: StubAccount, capability: String, hints: List<String>): StubOperation {
        val free = operations.filter {
            it.userId == account.userId && it.capabilityCode == capability && expire(it).status == "RESERVED" && it.resourceId == null
        }
        return free.firstOrNull { it.operationId in hints || it.clientRequestId in hints } ?: free.lastOrNull()
            ?: throw StubError(409, "service_confirmation_required", "请先确认本次额度或费用。")
    }

    @Synchronized
    fun attach(operation: StubOperation, taskId: String) {
        operation.resourceType = "ai_task"
        operation.resourceId = taskId
        operation.updatedAt = System.currentTimeMillis()
    }

    @Synchronized
    fun run(operation: StubOperation) {
        if (operation.status != "RESERVED") return
        operation.status = "RUNNING"
        operation.startedAt = System.currentTimeMillis()
        operation.updatedAt = operation.startedAt!!
    }

    @Synchronized
    fun end(operation: StubOperation, status: String, failureCode: String? = null) = finish(operation, status, failureCode)

    // ---- photo batches (need the enhanced package) ----

    private fun batches(call: StubCall, holder: Holder): Any? {
        if (call.at("GET", "ai/photo-batches/options")) return obj(
            "eligible" to (holder.enhancedAt != null), "maxItems" to 50, "remainingQuota" to remainingUnits(holder),
            "pointsPerImage" to PHOTO_POINTS, "availablePoints" to holder.available
        )
        if (!call.path.startsWith("/api/v1/ai/photo-batches")) return null
        if (holder.enhancedAt == null) throw StubError(403, "ai_access_denied", "批量识别需要增强权益包。")
        return when {
            call.at("POST", "ai/photo-batches/queues") -> {
                val queueId = "q_${next++}"
                queues[queueId] = intArrayOf(call.json().optInt("maxPoints", 0), 0)
                obj("queueId" to queueId, "committedPoints" to 0)
            }
            call.at("GET", "ai/photo-batches/queues/*") -> obj("committedPoints" to (queues[call.args[0]] ?: notFound())[1])
            call.at("POST", "ai/photo-batches") -> {
                val body = call.json()
                val clientRequestId = body.required("clientRequestId")
                batches.values.firstOrNull { it.clientRequestId == clientRequestId }?.let { return obj("batchId" to it.batchId) }
                val keys = body.getJSONArray("mediaKeys").let { array -> List(array.length()) { array.getString(it) } }
                if (keys.isEmpty() || keys.size > 50) throw StubError(400, "bad_request", "每批 1 到 50 张照片。")
                val maxPoints = body.optInt("maxPoints", 0)
                val cost = (keys.size - remainingUnits(holder)).coerceAtLeast(0) * PHOTO_POINTS
                if (body.optBoolean("requireFullFunding") && (cost > maxPoints || cost > holder.available)) {
                    throw StubError(409, "batch_budget_exceeded", "额度和时光点不足以完成整批。")
                }
                val batch = Batch("b_${next++}", clientRequestId, keys, maxPoints, body.text("queueId"))
                batches[batch.batchId] = batch
                obj("batchId" to batch.batchId)
            }
            call.at("GET", "ai/photo-batches/*") -> batch(call.args[0]).let { batch ->
                obj("batchId" to batch.batchId, "stopped" to batch.stopped, "items" to batch.keys.mapIndexed { index, key ->
                    obj("index" to index, "mediaKey" to key, "operation" to batch.operations[index]?.let { expire(it).json() })
                })
            }
            call.at("POST", "ai/photo-batches/*/items/*/operation") -> batchOperation(holder, batch(call.args[0]), call.args[1].toInt(), false).json()
            call.at("POST", "ai/photo-batches/*/items/*/retry") -> batchOperation(holder, batch(call.args[0]), call.args[1].toInt(), true).json()
            call.at("POST", "ai/photo-batches/*/items/*/cancel") -> {
                val operation = batch(call.args[0]).operations[call.args[1].toInt()] ?: notFound()
                if (operation.operationId != call.json().text("operationId")) throw StubError(409, "batch_funding_changed", "批次已变化。")
                if (operation.status == "RESERVED") finish(operation, "CANCELED", null)
                operation.json()
            }
            call.at("POST", "ai/photo-batches/*/stop") -> batch(call.args[0]).let { batch ->
                batch.stopped = true
                batch.operations.values.filter { it.status == "RESERVED" && it.resourceId == null }.forEach { finish(it, "CANCELED", null) }
                obj("batchId" to batch.batchId, "stopped" to true)
            }
            else -> null
        }
    }

    private fun batch(batchId: String) = batches[batchId] ?: notFound()

    private fun notFound(): Nothing = throw StubError(404, "not_found", "批次不存在。")

    private fun batchOperation(holder: Holder, batch: Batch, index: Int, retry: Boolean): StubOperation {
        if (batch.stopped) throw StubError(409, "batch_funding_changed", "该批次已停止。")
        if (index !in batch.keys.indices) notFound()
        val current = batch.operations[index]?.let(::expire)
        if (current != null && (current.active || current.status == "SUCCEEDED") && !retry) return current
        if (current != null && current.active) return current
        val quota = remainingUnits(holder) >= 1
        val queue = batch.queueId?.let { queues[it] }
        val spent = queue?.get(1) ?: batch.operations.values.sumOf { it.quotedPoints }
        if (!quota && spent + PHOTO_POINTS > (queue?.get(0) ?: batch.maxPoints)) throw StubError(409, "batch_budget_exceeded", "本批时光点预算已用完。")
        val operation = reserve(
            holder, "${batch.batchId}-$index-${UUID.randomUUID()}", "photo.describe", "quo_batch_${batch.batchId}_$index",
            if (quota) "QUOTA" else "POINTS", if (quota) 0 else PHOTO_POINTS, if (quota) 1 else 0
        )
        if (queue != null) queue[1] += operation.quotedPoints
        batch.operations[index] = operation
        return operation
    }
}
