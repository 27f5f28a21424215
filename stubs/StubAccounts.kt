// A STAND-IN, not the real service: the sign-in and account part of api.sample-host.example (/api/v1/auth/*, /me*,
// /devices*), held in memory. An SMS code is never sent: it is printed to the log and kept for StubServers.smsCode.
package stubs

import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

internal class StubAccount(val userId: String, var phone: String) {
    var nickname: String? = null
    var lastLoginIp: String? = null
    var lastUsedIp: String? = null
    var lastUsedAt: Long? = null
    val devices = mutableListOf<StubDevice>()
}

internal class StubDevice(val id: String, val platform: String, val name: String, val appVersion: String) {
    var lastSeenAt = System.currentTimeMillis()
    var revokedAt: Long? = null
}

private class StubSession(val account: StubAccount, val device: StubDevice) {
    var accessToken = token("at")
    var refreshToken = token("rt")
    var expiresAt = System.currentTimeMillis() + ACCESS_TOKEN_MILLIS
}

private class SmsCode(val code: String, val purpose: String, val expiresAt: Long)

private const val ACCESS_TOKEN_MILLIS = 2 * 60 * 60 * 1000L
private const val SMS_CODE_MILLIS = 5 * 60 * 1000L
private val random = SecureRandom()

private fun token(prefix: String) = prefix + "-" + UUID.randomUUID().toString().replace("-", "")

internal object StubAccounts {
    private val accounts = mutableMapOf<String, StubAccount>()
    private val sessions = mutableListOf<StubSession>()
    private val codes = mutableMapOf<String, SmsCode>()
    private var nextUser = 1
    private var nextDevice = 1

    @Synchronized
    fun reset() {
        accounts.clear(); sessions.clear(); codes.clear()
    }

    @Synchronized
    fun lastCode(phone: String): String? = codes[phone]?.code

    /** The account of this phone, made when there is none. */
    @Synchronized
    fun accountFor(phone: String): StubAccount = accounts.values.firstOrNull { it.phone == phone }
        ?: StubAccount("u${100000 + nextUser++}", phone).also { accounts[it.userId] = it }

    /** The signed-in account of a Bearer request; a missing, unknown or expired token answers 401 unauthorized. */
    @Synchronized
    fun user(call: StubCall): StubAccount = session(call).account

    @Synchronized
    fun handle(call: StubCall): Any? = when {
        call.at("POST", "auth/sms/request") -> call.json().let { sendCode(phoneOf(it), "login") }
        call.at("POST", "auth/sms/login") -> login(call)
        call.at("POST", "auth/refresh") -> refresh(call.json().required("refreshToken"))
        call.at("POST", "auth/logout") -> {
            val refreshToken = call.json().text("refreshToken")
            sessions.filter { it.refreshToken == refreshToken }.forEach { end(it) }
            JSONObject()
        }
        call.at("POST", "auth/logout-all") -> {
            val account = session(call).account
            sessions.filter { it.account === account }.forEach { end(it) }
            JSONObject()
        }
        call.at("GET", "me") -> profile(session(call).account)
        call.at("PATCH", "me") -> {
            val account = session(call).account
            val nickname = call.json().text("nickname")
            if (nickname != null && nickname.length > 20) throw StubError(400, "bad_request", "昵称不能超过 20 个字。")
            account.nickname = nickname
            profile(account)
        }
        call.at("POST", "me/phone/sms/request") -> {
            val account = session(call).account
            val phone = phoneOf(call.json())
            if (accounts.values.any { it.phone == phone && it !== account }) throw StubError(409, "phone_already_bound", "该手机号已绑定其他账号。")
            sendCode(phone, "phone:${account.userId}")
        }
        call.at("PATCH", "me/phone") -> {
            val account = session(call).account
            val body = call.json()
            val phone = phoneOf(body)
            if (accounts.values.any { it.phone == phone && it !== account }) throw StubError(409, "phone_already_bound", "该手机号已绑定其他账号。")
            useCode(phone, "phone:${account.userId}", body.required("code"))
            account.phone = phone
            profile(account)
        }
        call.at("POST", "me/delete/sms/request") -> session(call).account.let { sendCode(it.phone, "delete:${it.userId}") }
        call.at("DELETE", "me") -> {
            val account = session(call).account
            val body = call.json()
            if (!body.optBoolean("confirmed", false)) throw StubError(400, "account_delete_confirmation_required", "请确认注销账号。")
            useCode(account.phone, "delete:${account.userId}", body.required("code"))
            sessions.removeAll { it.account === account }
            accounts.remove(account.userId)
            StubServers.log("account ${account.userId} deleted")
            JSONObject()
        }
        call.at("GET", "devices") -> jsonArray(session(call).account.devices.map { device ->
            obj(
                "id" to device.id, "platform" to device.platform, "deviceName" to device.name,
                "appVersion" to device.appVersion, "lastSeenAt" to device.lastSeenAt, "revokedAt" to device.revokedAt
            )
        })
        call.at("DELETE", "devices/*") -> {
            val account = session(call).account
            val device = account.devices.firstOrNull { it.id == call.args[0] } ?: throw StubError(404, "not_found", "设备不存在。")
            if (device.revokedAt == null) device.revokedAt = System.currentTimeMillis()
            sessions.removeAll { it.device === device }
            JSONObject()
        }
        else -> null
    }

    private fun session(call: StubCall): StubSession {
        val token = call.bearer
        val session = sessions.firstOrNull { it.accessToken == token && it.expiresAt > System.currentTimeMillis() }
            ?: throw StubError(401, "unauthorized", "登录状态已失效，请重新登录。")
        val now = System.currentTimeMillis()
        session.device.lastSeenAt = now
        session.account.lastUsedAt = now
        session.account.lastUsedIp = call.remoteAddress
        return session
    }

    private fun phoneOf(body: JSONObject): String {
        val phone = body.required("phone")
        if (!phone.matches(Regex("1\\d{10}"))) throw StubError(400, "bad_request", "请输入正确的手机号。")
        return phone
    }

    private fun sendCode(phone: String, purpose: String): JSONObject {
        val code = (random.nextInt(900000) + 100000).toString()
        codes[phone] = SmsCode(code, purpose, System.currentTimeMillis() + SMS_CODE_MILLIS)
        StubServers.log("SMS code for $phone ($purpose): $code")
        return JSONObject()
    }

    private fun useCode(phone: String, purpose: String, code: String) {
        val sent = codes[phone]
        if (sent == null || sent.purpose != purpose || sent.code != code || sent.expiresAt < System.currentTimeMillis()) {
            throw StubError(400, "verification_code_invalid", "验证码错误或已过期。")
        }
        codes.remove(phone)
    }

    private fun login(call: StubCall): JSONObject {
        val body = call.json()
        val phone = phoneOf(body)
        useCode(phone, "login", body.required("code"))
        val account = accountFor(phone)
        val device = StubDevice(
            "d${nextDevice++}", body.text("platform") ?: "android",
            body.text("deviceName") ?: "Android", body.text("appVersion") ?: "unknown"
        )
        account.devices += device
        account.lastLoginIp = call.remoteAddress
        val session = StubSession(account, device).also { sessions += it }
        StubServers.log("login ${account.userId} on device ${device.id}")
        return obj(
            "userId" to account.userId, "deviceId" to device.id, "accessToken" to session.accessToken,
            "refreshToken" to session.refreshToken, "expiresAt" to session.expiresAt
        )
    }

    private fun refresh(refreshToken: String): JSONObject {
        val session = sessions.firstOrNull { it.refreshToken == refreshToken }
            ?: throw StubError(401, "unauthorized", "登录状态已失效，请重新登录。")
        session.accessToken = token("at")
        session.refreshToken = token("rt")
        session.expiresAt = System.currentTimeMillis() + ACCESS_TOKEN_MILLIS
        return obj("accessToken" to session.accessToken, "refreshToken" to session.refreshToken, "expiresAt" to session.expiresAt)
    }

    private fun end(session: StubSession) {
        sessions.remove(session)
        if (session.device.revokedAt == null) session.device.revokedAt = System.currentTimeMillis()
    }

    private fun profile(account: StubAccount) = obj(
        "userId" to account.userId, "status" to "ACTIVE", "nickname" to account.nickname,
        "phoneMasked" to account.phone.take(3) + "****" + account.phone.takeLast(4),
        "lastLoginIp" to account.lastLoginIp, "lastUsedIp" to account.lastUsedIp, "lastUsedAt" to account.lastUsedAt
    )
}
