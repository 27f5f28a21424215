// A STAND-IN, not the real service: the AI part of api.sample-host.example (/api/v1/ai/settings/options, consents,
// tasks) and the media upload host uploads.sample-host.example, held in memory. A task's result is worked out from the
// bytes that were uploaded, never a fixed text: photo.describe reads the image's size, mean brightness and main
// colours; photo.ocr runs Debian's tesseract-ocr when it is installed (else it says no text was read); video.describe
// reports the MP4's size, duration, frame size and sound track. Each task runs on an operation of StubBilling.
package stubs

import java.awt.Color
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONObject

private const val CONSENT_VERSION = 1

private class UploadPlan(val part: String, val taskId: String, val mimeType: String, val expiresAt: Long) {
    val objectKey = "ai/$taskId/$part"
    val url = "https://uploads.sample-host.example/$objectKey"
    val policy: String = Base64.getEncoder().encodeToString(
        obj("expiration" to Instant.ofEpochMilli(expiresAt).toString(), "conditions" to listOf(mapOf("key" to objectKey))).toString().toByteArray()
    )
    /**
     * An OSS V4 post signature is an HMAC-SHA256 of the base64 policy under a key derived from the
     * secret, date, region and service. Here it is instead a plain SHA-256 hex of the policy
     * followed by the object key, with no secret, so it is only checked against the value kept in
     * this plan.
     */
    val signature = digest("SHA-256", (policy + objectKey).toByteArray())
    fun json() = obj(
        "url" to url, "objectKey" to objectKey, "expiresAt" to expiresAt, "formFields" to linkedMapOf(
            "key" to objectKey, "policy" to policy, "x-oss-signature-version" to "OSS4-HMAC-SHA256",
            "x-oss-credential" to "stub/${DateTimeFormatter.BASIC_ISO_DATE.format(Instant.ofEpochMilli(expiresAt).atZone(ZoneOffset.UTC))}/cn-hangzhou/oss/aliyun_v4_request",
            "x-oss-date" to DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(Instant.ofEpochMilli(expiresAt).atZone(ZoneOffset.UTC)),
            "x-oss-signature" to signature, "success_action_status" to "204", "content-type" to mimeType
        )
    )
}

private class Upload(val bytes: ByteArray) {
    val etag = "\"" + digest("MD5", bytes).uppercase() + "\""
}

private class AiTask(val taskId: String, val userId: String, val clientRequestId: String, val request: JSONObject, val operation: StubOperation) {
    val capability: String = request.getString("capability")
    val createdAt = System.currentTimeMillis()
    val plans = mutableMapOf<String, UploadPlan>()
    val uploads = mutableMapOf<String, Upload>()
    var status = "prepared"
    var userStatus: String? = null
    var result: JSONObject? = null
    var errorCode: String? = null
    var failureMessage: String? = null
    var completedAt: Long? = null
    var deleted = false
    val questions = mutableListOf<JSONObject>()
    val mediaType get() = if (capability == "video.describe") "video" else "image"
}

private fun digest(algorithm: String, bytes: ByteArray) = MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

internal object StubAi {
    private val consents = mutableMapOf<String, Long>()
    private val tasks = mutableListOf<AiTask>()

    private var held = false

    @Synchronized
    fun reset() {
        consents.clear(); tasks.clear(); held = false
    }

    @Synchronized
    fun hold(held: Boolean) {
        this.held = held
    }

    @Synchronized
    fun handle(call: StubCall): Any? {
        if (!call.path.startsWith("/api/v1/ai/")) return null
        val account = StubAccounts.user(call)
        return when {
            call.at("GET", "ai/settings/options") -> obj(
                "enabled" to true, "retentionMode" to "manual", "capabilities" to listOf(
                    capability("photo.describe", "图片 AI 描述", "stub-vision", listOf("standard" to "标准"), false),
                    capability("photo.ocr", "图片文字识别", "stub-tesseract", listOf("standard" to "标准"), false),
                    capability("video.describe", "视频 AI 描述", "stub-video", listOf("fast" to "快速", "quality" to "精细"), true)
                ),
                "consent" to obj(
                    "required" to true, "confirmed" to (account.userId in consents), "consentVersion" to CONSENT_VERSION,
                    "dataRegion" to "cn-hangzhou", "notice" to "替身服务：上传的照片和视频只保存在本机测试进程的内存中，用来计算识别结果。"
                )
            )
            call.at("POST", "ai/consents") -> {
                val body = call.json()
                if (!body.optBoolean("confirmed") || body.optInt("consentVersion") != CONSENT_VERSION) {
                    throw StubError(400, "bad_request", "请确认当前版本的 AI 数据处理说明。")
                }
                val confirmedAt = System.currentTimeMillis()
                consents[account.userId] = confirmedAt
                obj("consentId" to "consent-${account.userId}-$CONSENT_VERSION", "consentVersion" to CONSENT_VERSION, "confirmedAt" to confirmedAt)
            }
            call.at("POST", "ai/tasks/prepare") -> prepare(account, call.json())
            call.at("POST", "ai/tasks/*/media/complete") -> complete(task(account, call.args[0]), call.json())
            call.at("POST", "ai/tasks/*/execute") -> execute(task(account, call.args[0]))
            call.at("GET", "ai/tasks/*") -> json(settle(task(account, call.args[0])))
            call.at("POST", "ai/tasks/*/questions") -> ask(settle(task(account, call.args[0])), call.json())
            call.at("GET", "ai/tasks") -> {
                val limit = call.int("limit", 50).coerceIn(1, 100)
                val offset = call.int("offset", 0).coerceAtLeast(0)
                val mine = tasks.filter { it.userId == account.userId && !it.deleted && call.query["mediaType"].let { type -> type == null || type == it.mediaType } }
                    .map(::settle).asReversed()
                obj("items" to mine.drop(offset).take(limit).map(::json), "total" to mine.size, "limit" to limit, "offset" to offset)
            }
            call.at("DELETE", "ai/tasks/*") -> {
                val task = settle(task(account, call.args[0]))
                if (task.status in setOf("preparing", "prepared", "media_uploaded", "running")) {
                    task.status = "canceled"
                    task.userStatus = "canceled"
                    task.completedAt = System.currentTimeMillis()
                    StubBilling.end(task.operation, "CANCELED")
                } else {
                    task.deleted = true
                    task.userStatus = "deleted"
                }
                json(task)
            }
            else -> null
        }
    }

    private fun capability(code: String, name: String, provider: String, models: List<Pair<String, String>>, audio: Boolean) = obj(
        "capability" to code, "displayName" to name, "enabled" to true, "provider" to provider,
        "modelOptions" to models.mapIndexed { index, (id, label) -> obj("id" to id, "displayName" to label, "default" to (index == 0)) },
        "audioOptions" to if (audio) obj("supported" to true, "defaultEnabled" to false) else null
    )

    private fun task(account: StubAccount, taskId: String): AiTask =
        tasks.firstOrNull { it.taskId == taskId && it.userId == account.userId && !it.deleted } ?: throw StubError(404, "not_found", "任务不存在。")

    private fun prepare(account: StubAccount, body: JSONObject): JSONObject {
        if (account.userId !in consents) throw StubError(403, "ai_consent_required", "请先同意 AI 数据处理说明。")
        val capability = body.required("capability")
        val clientRequestId = body.required("clientRequestId")
        tasks.firstOrNull { it.userId == account.userId && it.clientRequestId == clientRequestId && it.status == "prepared" }?.let { return prepared(it) }
        val video = capability == "video.describe"
        val mimeType = body.required("mimeType")
        val size = body.optLong("sizeBytes", 0)
        when {
            capability !in setOf("photo.describe", "photo.ocr", "video.describe") -> throw StubError(400, "ai_unsupported_capability", "不支持该 AI 功能。")
            mimeType != if (video) "video/mp4" else "image/jpeg" -> throw StubError(400, "ai_unsupported_media_type", "不支持该媒体格式。")
            size <= 0 || size > if (video) 512L shl 20 else 2L shl 20 -> throw StubError(400, "ai_media_too_large", "媒体文件过大。")
            video && body.optLong("durationMillis", 0) !in 1..600_000 -> throw StubError(400, "ai_media_too_large", "视频不能超过 10 分钟。")
        }
        val operation = StubBilling.operationForTask(account, capability, listOfNotNull(body.text("operationId"), clientRequestId))
        val task = AiTask("task_" + UUID.randomUUID().toString().take(12), account.userId, clientRequestId, body, operation)
        val expiresAt = operation.reservationExpiresAt
        val main = if (video) "video" else "image"
        task.plans[main] = UploadPlan(main, task.taskId, mimeType, expiresAt)
        if (video && body.optBoolean("includeAudio") && body.optLong("audioSizeBytes", 0) > 0) {
            task.plans["audio"] = UploadPlan("audio", task.taskId, body.text("audioMimeType") ?: "audio/mp4", expiresAt)
        }
        StubBilling.attach(operation, task.taskId)
        tasks += task
        return prepared(task)
    }

    private fun prepared(task: AiTask): JSONObject {
        val mode = if (task.mediaType == "video") "oss_post_policy" else "server_multipart"
        val transport = when (task.capability) {
            "photo.describe" -> "MEDIA_SIGNED_URL"
            "photo.ocr" -> "MEDIA_INTERNAL_READ"
            else -> "OSS_CDN_URL"
        }
        val expiresAt = task.operation.reservationExpiresAt
        return obj(
            "taskId" to task.taskId, "status" to task.status, "capability" to task.capability, "uploadMode" to mode,
            "transportMode" to transport, "upload" to task.plans.getValue(task.mediaType).json(),
            "uploads" to task.plans.mapValues { it.value.json() }, "operationId" to task.operation.operationId,
            "uploadPlanExpiresAt" to expiresAt, "reservationExpiresAt" to expiresAt
        )
    }

    /** uploads.sample-host.example: a multipart POST of the plan's form fields and the file; answers 204 with an ETag. */
    @Synchronized
    fun upload(call: StubCall) {
        if (call.method != "POST") throw StubError(405, "bad_request", "只支持 POST。")
        val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: throw StubError(400, "bad_request", "需要 multipart/form-data。")
        val fields = mutableMapOf<String, String>()
        var file: ByteArray? = null
        // ISO-8859-1 maps every byte to one char, so the file's bytes survive the split unchanged.
        for (part in String(call.body, Charsets.ISO_8859_1).split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            if (headers.contains("filename=")) file = content.toByteArray(Charsets.ISO_8859_1) else fields[name] = String(content.toByteArray(Charsets.ISO_8859_1))
        }
        // OSS PostObject is sent to the bucket root and names the object only in the key form
        // field. This stub instead finds the plan by the request path, then also requires the key
        // field to equal that path.
        val key = call.path.removePrefix("/")
        val plan = tasks.firstNotNullOfOrNull { task -> task.plans.values.firstOrNull { it.objectKey == key }?.let { task to it } }
        if (plan == null || fields["key"] != key || fields["policy"] != plan.second.policy || fields["x-oss-signature"] != plan.second.signature) {
            throw StubError(403, "ai_upload_failed", "上传签名无效。")
        }
        if (plan.second.expiresAt <= System.currentTimeMillis()) throw StubError(403, "ai_upload_failed", "上传地址已过期。")
        val upload = Upload(file ?: throw StubError(400, "ai_upload_failed", "缺少文件。"))
        plan.first.uploads[plan.second.part] = upload
        call.exchange.responseHeaders.add("ETag", upload.etag)
        call.sendBytes(204, ByteArray(0), "text/plain")
    }

    private fun complete(task: AiTask, body: JSONObject): JSONObject {
        if (task.status != "prepared" && task.status != "media_uploaded") throw StubError(409, "ai_task_state_invalid", "任务状态已变化。")
        val parts = body.optJSONObject("parts")
        for ((part, plan) in task.plans) {
            val upload = task.uploads[part] ?: throw StubError(409, "ai_upload_failed", "媒体尚未上传完成。")
            val claimed = parts?.optJSONObject(part) ?: body.takeIf { part == task.mediaType } ?: continue
            val wrong = claimed.text("etag")?.let { it != upload.etag } == true ||
                claimed.text("sha256")?.let { !it.equals(digest("SHA-256", upload.bytes), true) } == true ||
                (claimed.has("sizeBytes") && !claimed.isNull("sizeBytes") && claimed.optLong("sizeBytes") != upload.bytes.size.toLong())
            if (wrong) throw StubError(409, "ai_upload_failed", "${plan.part} 与上传的文件不一致。")
        }
        task.status = "media_uploaded"
        return json(task)
    }

    /** Works the result out now; the task reads "running" until its next look-up, as a real one would for a while. */
    private fun execute(task: AiTask): JSONObject {
        when (task.status) {
            "running", "succeeded", "failed" -> return json(task)
            "media_uploaded" -> Unit
            else -> throw StubError(409, "ai_task_state_invalid", "请先上传媒体。")
        }
        StubBilling.run(task.operation)
        task.status = "running"
        task.result = try {
            when (task.capability) {
                "photo.describe" -> describePhoto(task)
                "photo.ocr" -> readText(task)
                else -> describeVideo(task)
            }
        } catch (error: Exception) {
            task.errorCode = "ai_result_incomplete"
            task.failureMessage = "无法读取上传的媒体：${error.message}"
            null
        }
        return json(task)
    }

    private fun settle(task: AiTask): AiTask {
        if (task.status == "running" && !held) {
            task.status = if (task.result != null) "succeeded" else "failed"
            task.completedAt = System.currentTimeMillis()
            StubBilling.end(task.operation, if (task.result != null) "SUCCEEDED" else "FAILED", task.errorCode)
        }
        return task
    }

    private fun json(task: AiTask) = obj(
        "taskId" to task.taskId, "status" to task.status, "capability" to task.capability, "operationId" to task.operation.operationId,
        "userStatus" to (task.userStatus ?: task.status), "mediaType" to task.mediaType,
        "serviceLabel" to mapOf("photo.describe" to "图片 AI 描述", "photo.ocr" to "图片文字识别").getOrDefault(task.capability, "视频 AI 描述"),
        "modeLabel" to when {
            task.mediaType == "video" -> if (task.request.text("modelOption") == "quality") "精细" else "快速"
            task.request.text("mode") == "note_draft" -> "笔记草稿"
            else -> null
        },
        "summary" to task.result?.optString("shortDescription")?.ifEmpty { null }, "errorCode" to task.errorCode,
        "failureMessage" to task.failureMessage, "localMediaKey" to task.request.text("localMediaKey"),
        "localMediaName" to task.request.text("localMediaName"), "createdAt" to task.createdAt, "completedAt" to task.completedAt,
        "result" to task.result, "questions" to task.questions
    )

    /**
     * A follow-up question is answered from the task's own result: the sentences of its description, details and
     * text that share a character with the question (stop words aside), else the description. A repeated requestId
     * answers once.
     */
    private fun ask(task: AiTask, body: JSONObject): JSONObject {
        val result = task.result ?: throw StubError(409, "ai_task_state_invalid", "任务尚未完成，暂不能提问。")
        val question = body.text("question") ?: throw StubError(400, "bad_request", "请输入问题。")
        val requestId = body.text("requestId") ?: throw StubError(400, "bad_request", "缺少 requestId。")
        if (task.questions.none { it.getString("clientRequestId") == requestId }) {
            val facts = listOf("description", "details", "text").mapNotNull { result.text(it) }
                .flatMap { it.split('。', '；', '\n') }.map(String::trim).filter(String::isNotEmpty).distinct()
            val asked = question.filter { it.code > 0x2E7F && it !in "的了吗呢是有什么哪这张照片图里请问" }.toSet()
            val relevant = facts.filter { fact -> fact.any { it in asked } }
            val answer = relevant.ifEmpty { facts.take(1) }.joinToString("。", postfix = "。")
            task.questions += obj("clientRequestId" to requestId, "question" to question, "answer" to "根据识别结果：$answer")
        }
        return json(task)
    }

    private fun resultBase(task: AiTask, model: String) = obj(
        "type" to task.capability, "provider" to "stub", "model" to model, "requestedProvider" to "stub", "actualProvider" to "stub",
        "fallbackUsed" to false, "promptVersion" to 1, "createdAt" to System.currentTimeMillis()
    )

    private fun describePhoto(task: AiTask): JSONObject {
        val bytes = task.uploads.getValue("image").bytes
        val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: error("不是可读的图片")
        val step = maxOf(1, maxOf(image.width, image.height) / 200)
        val counts = mutableMapOf<String, Int>()
        var brightness = 0.0
        var samples = 0
        for (y in 0 until image.height step step) for (x in 0 until image.width step step) {
            val rgb = image.getRGB(x, y)
            val hsb = Color.RGBtoHSB(rgb shr 16 and 255, rgb shr 8 and 255, rgb and 255, null)
            brightness += (0.299 * (rgb shr 16 and 255) + 0.587 * (rgb shr 8 and 255) + 0.114 * (rgb and 255)) / 255
            samples++
            counts.merge(colourName(hsb), 1, Int::plus)
        }
        val mean = brightness / samples
        val shares = counts.entries.sortedByDescending { it.value }.map { it.key to it.value * 100 / samples }
        val main = shares.filter { it.second >= 15 }.take(3).map { it.first }.ifEmpty { listOf(shares.first().first) }
        val light = when {
            mean < 0.12 -> "几乎全黑"
            mean < 0.35 -> "偏暗"
            mean < 0.65 -> "明暗适中"
            else -> "明亮"
        }
        val shape = when {
            image.width > image.height -> "横向"
            image.width < image.height -> "纵向"
            else -> "方形"
        }
        val description = "一张 ${image.width}×${image.height} 的${shape}照片，整体$light（平均亮度 ${(mean * 100).toInt()}%），主要颜色为${main.joinToString("、")}。"
        return resultBase(task, "stub-pixel-statistics").put("description", description)
            .put("shortDescription", "${main.first()}为主、${light}的${shape}照片")
            .put("details", "文件 ${bytes.size} 字节，采样 $samples 个像素；颜色占比：" + shares.take(5).joinToString("、") { "${it.first} ${it.second}%" } + "。")
            .put("visualDescription", description)
            .put("noteDraft", "${main.joinToString("、")}色调的照片，整体$light。")
    }

    private fun colourName(hsb: FloatArray): String {
        val hue = hsb[0] * 360
        return when {
            hsb[2] < 0.15f -> "黑色"
            hsb[1] < 0.18f -> if (hsb[2] > 0.85f) "白色" else "灰色"
            hue < 15 || hue >= 345 -> "红色"
            hue < 45 -> "橙色"
            hue < 70 -> "黄色"
            hue < 160 -> "绿色"
            hue < 200 -> "青色"
            hue < 260 -> "蓝色"
            hue < 300 -> "紫色"
            else -> "粉色"
        }
    }

    private fun readText(task: AiTask): JSONObject {
        val bytes = task.uploads.getValue("image").bytes
        val file = File.createTempFile("stub-ocr-", ".jpg").apply { writeBytes(bytes) }
        val (lines, warning) = try {
            val languages = runTool("tesseract", "--list-langs")
            val language = if (languages.lines().any { it.trim() == "chi_sim" }) "chi_sim+eng" else "eng"
            runTool("tesseract", file.path, "stdout", "-l", language).lines().map { it.trim() }.filter { it.isNotEmpty() } to null
        } catch (error: java.io.IOException) {
            emptyList<String>() to "替身服务器上没有 tesseract-ocr，未识别到文字。"
        } finally {
            file.delete()
        }
        val text = lines.joinToString("\n")
        return resultBase(task, "tesseract").put("text", text).put("visibleText", text)
            .put("description", if (lines.isEmpty()) "未识别到文字。" else "识别到 ${lines.size} 行文字。")
            .put("shortDescription", lines.firstOrNull() ?: "未识别到文字")
            .put("blocks", jsonArray(lines.map { obj("text" to it) }))
            .put("warnings", jsonArray(listOfNotNull(warning ?: "未识别到文字。".takeIf { lines.isEmpty() })))
    }

    private fun runTool(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(false).start()
        val output = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroy()
        return output
    }

    private fun describeVideo(task: AiTask): JSONObject {
        val bytes = task.uploads.getValue("video").bytes
        val facts = mp4Facts(bytes)
        val duration = facts?.durationMillis?.takeIf { it > 0 } ?: task.request.optLong("durationMillis")
        val frame = facts?.takeIf { it.width > 0 }?.let { "${it.width}×${it.height}" } ?: "未知尺寸"
        val sound = when {
            task.uploads["audio"] != null -> "附带单独上传的音频 ${task.uploads.getValue("audio").bytes.size} 字节"
            facts?.hasAudio == true -> "含音轨"
            else -> "无音轨"
        }
        val description = "一段时长 ${"%.1f".format(duration / 1000.0)} 秒、画面 $frame 的视频，文件 ${bytes.size} 字节，$sound。"
        val segments = minOf(3L, maxOf(1L, duration / 1000))
        val timeline = (0 until segments).map { index ->
            val start = duration * index / segments
            val end = duration * (index + 1) / segments
            obj(
                "startMs" to start, "endMs" to end, "startText" to clock(start), "endText" to clock(end),
                "text" to "第 ${index + 1} 段（${clock(start)}–${clock(end)}）", "visual" to "画面 $frame", "approximate" to true
            )
        }
        val model = if (task.request.text("modelOption") == "quality") "stub-mp4-header-quality" else "stub-mp4-header-fast"
        return resultBase(task, model).put("description", description).put("shortDescription", "${"%.1f".format(duration / 1000.0)} 秒的视频")
            .put("visualDescription", "画面 $frame").put("audioDescription", sound).put("timeline", jsonArray(timeline))
    }

    private fun clock(millis: Long) = "%d:%02d".format(millis / 60000, millis / 1000 % 60)
}
