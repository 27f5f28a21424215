// A STAND-IN, not the real service: a small HTTPS server on 127.0.0.1:443 that answers for the app's three hosts
// (api.sample-host.example, updates.example, uploads.sample-host.example) inside the test JVM, so the app's own
// clients, with their URLs and https/host checks unchanged, reach it through stubs/hosts (-Djdk.net.hosts.file) and
// trust its self-signed certificate stubs/stub-tls.p12 (-Djavax.net.ssl.trustStore); both are set in surefire's argLine.
// Everything is held in memory. The areas live beside this file: StubAccounts.kt, StubBilling.kt, StubAi.kt.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StubServers {
    /** The folder served under https://updates.example/update/android/ (latest.json, history/, apk/, beta_policy.json). */
    @Volatile var updatesFolder: File = File("stubs/updates")
    @Volatile private var betaPolicyText: String? = null

    /**
     * Starts the server once per JVM. Robolectric loads this class again in each sandbox, so the one server's target
     * handler is kept in the system properties and pointed at the calling sandbox's copy (whose state then answers).
     */
    @Synchronized
    fun start() {
        val properties = System.getProperties()
        @Suppress("UNCHECKED_CAST")
        val target = properties[TARGET_KEY] as? AtomicReference<HttpHandler>
            ?: AtomicReference<HttpHandler>().also { createServer(it); properties[TARGET_KEY] = it }
        target.set(Router)
    }

    /** The last SMS code the account stand-in made for this phone (login, phone change or account deletion). */
    fun smsCode(phone: String): String? = StubAccounts.lastCode(phone.trim())

    /** Test switch: gives the account of this phone (made if new) paid time points, as if it had bought them. */
    fun setPoints(phone: String, paidPoints: Int) = StubBilling.setPoints(StubAccounts.accountFor(phone.trim()), paidPoints)

    /** Test switch: the account of this phone (made if new) owns, or no longer owns, the enhanced package. */
    fun setEnhanced(phone: String, owned: Boolean = true) = StubBilling.setEnhanced(StubAccounts.accountFor(phone.trim()), owned)

    /** Test switch: the payment provider reports this order paid; the app's next sync fulfils it. */
    fun setPaid(orderId: String) = StubBilling.setPaid(orderId)

    /** Test switch: the text served as beta_policy.json (null: the folder's file, absent by default, so a 404). */
    fun setBetaPolicy(json: String?) {
        betaPolicyText = json
    }

    /**
     * Test switch: while held, AI tasks stay running, as with a slow provider; a look-up after the
     * release finishes them.
     */
    fun holdAiResults(held: Boolean) = StubAi.hold(held)

    /** Forgets every account, order, operation and AI task of this sandbox's stand-ins. */
    fun reset() {
        StubAccounts.reset()
        StubBilling.reset()
        StubAi.reset()
        betaPolicyText = null
    }

    internal fun log(message: String) = println("[stub-server] $message")

    private const val TARGET_KEY = "stubs.StubServers.handler"

    private fun createServer(target: AtomicReference<HttpHandler>) {
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "echotime-stub").toCharArray()
        val keyStoreFile = System.getProperty("javax.net.ssl.trustStore") ?: "stubs/stub-tls.p12"
        val keyStore = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStoreFile).use { load(it, password) } }
        // The JDK's own TLS provider: Robolectric puts Conscrypt first, which the JDK server does not need.
        val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, null, null) }
        // The JDK's TLS classes set themselves up once per JVM and fail if Conscrypt answers their EC parameter
        // look-ups then (it has no binary curves), so they are set up here with Conscrypt briefly set aside.
        val conscrypt = Security.getProviders().withIndex().firstOrNull { it.value.name == "Conscrypt" }
        conscrypt?.let { Security.removeProvider(it.value.name) }
        try {
            ssl.createSSLEngine()
        } finally {
            conscrypt?.let { Security.insertProviderAt(it.value, it.index + 1) }
        }
        val server = HttpsServer.create()
        // The address the hosts file gives the app's hosts (127.0.0.1 in stubs/hosts; another hosts file
        // given with -Dstubs.hosts lets two test JVMs run side by side). Port 443 is one per address:
        // while another JVM's stand-in holds it, wait up to two minutes.
        val address = InetAddress.getByName("api.sample-host.example")
        for (attempt in 1..120) {
            try {
                server.bind(InetSocketAddress(address, 443), 50)
                break
            } catch (busy: BindException) {
                if (attempt == 120) throw BindException("$address:443 is held by another process: ${busy.message}")
                if (attempt == 1) log("$address:443 is busy (another test JVM?); waiting for it")
                Thread.sleep(1000)
            }
        }
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "stub-server").apply { isDaemon = true } }
        // Only JDK types cross sandboxes: the handler reads the current target on every request.
        server.createContext("/") { exchange -> target.get().handle(exchange) }
        server.start()
        log("listening on ${server.address} for api.sample-host.example, updates.example, uploads.sample-host.example")
    }

    private object Router : HttpHandler {
        override fun handle(exchange: HttpExchange) {
            val call = StubCall(exchange)
            try {
                when (call.host) {
                    "updates.example" -> serveUpdate(call)
                    "uploads.sample-host.example" -> StubAi.upload(call)
                    "api.sample-host.example" -> {
                        val answer = if (call.path.startsWith("/api/v1/")) {
                            StubAccounts.handle(call) ?: StubBilling.handle(call) ?: StubAi.handle(call) ?: StubPlaces.handle(call)
                        } else {
                            null
                        }
                        call.send(200, answer ?: throw StubError(404, "not_found", "接口不存在。"))
                    }
                    else -> throw StubError(404, "not_found", "未知主机。")
                }
            } catch (error: StubError) {
                call.send(error.status, obj("code" to error.code, "message" to error.message))
            } catch (error: JSONException) {
                call.send(400, obj("code" to "bad_request", "message" to "请求格式错误。"))
            } catch (error: Throwable) {
                log("${call.method} ${call.path} failed: $error")
                call.send(500, obj("code" to "upstream_error", "message" to "服务暂时不可用。"))
            } finally {
                exchange.close()
            }
        }
    }

    /** updates.example: the files under /update/android/, with "Range: bytes=N-" answered by 206 as a resumed download needs. */
    private fun serveUpdate(call: StubCall) {
        if (call.method != "GET" && call.method != "HEAD") throw StubError(405, "bad_request", "只支持 GET。")
        val name = call.path.removePrefix("/update/android/")
        val allowed = call.path.startsWith("/update/android/") && !name.contains("..") &&
            (name in setOf("latest.json", "history/index.json", "beta_policy.json") || (name.startsWith("apk/") && name.endsWith(".apk")))
        val override = betaPolicyText?.takeIf { name == "beta_policy.json" }
        val file = File(updatesFolder, name)
        val bytes = override?.toByteArray() ?: file.takeIf { allowed && it.isFile }?.readBytes() ?: throw StubError(404, "not_found", "文件不存在。")
        val type = if (name.endsWith(".apk")) "application/vnd.android.package-archive" else "application/json; charset=utf-8"
        val start = Regex("bytes=(\\d+)-").find(call.header("Range").orEmpty())?.groupValues?.get(1)?.toLongOrNull()
        if (start != null && start >= bytes.size) {
            call.exchange.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return call.sendBytes(416, ByteArray(0), type)
        }
        if (start != null) {
            call.exchange.responseHeaders.add("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
            return call.sendBytes(206, bytes.copyOfRange(start.toInt(), bytes.size), type)
        }
        call.sendBytes(200, bytes, type)
    }
}

/** An error answer: `{"code": code, "message": message}` with this HTTP status. */
internal class StubError(val status: Int, val code: String, message: String) : Exception(message)

/** One request, with the pieces the areas read, and the path matcher they route by. */
internal class StubCall(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath
    val host: String = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
    }
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }
    val remoteAddress: String get() = exchange.remoteAddress.address.hostAddress
    val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    /** The path segments after /api/v1/ that a `*` of the last [at] matched. */
    var args: List<String> = emptyList()
        private set

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun json(): JSONObject = body.toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    /** True when the method matches and the path after /api/v1/ matches [pattern], whose `*` stands for one segment. */
    fun at(method: String, pattern: String): Boolean {
        if (this.method != method) return false
        val segments = path.removePrefix("/api/v1/").trimEnd('/').split('/')
        val wanted = pattern.split('/')
        if (segments.size != wanted.size) return false
        val matched = mutableListOf<String>()
        for ((index, part) in wanted.withIndex()) {
            when (part) {
                "*" -> matched += decode(segments[index])
                segments[index] -> Unit
                else -> return false
            }
        }
        args = matched
        return true
    }

    fun int(name: String, default: Int): Int = query[name]?.toIntOrNull() ?: default

    fun send(status: Int, answer: Any) {
        sendBytes(status, answer.toString().toByteArray(), "application/json; charset=utf-8")
    }

    fun sendBytes(status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        val head = method == "HEAD"
        exchange.sendResponseHeaders(status, if (head || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (!head && bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")
}

/** A JSON object of the non-null pairs; lists and maps become JSON arrays and objects. */
internal fun obj(vararg pairs: Pair<String, Any?>): JSONObject {
    val result = JSONObject()
    for ((key, value) in pairs) if (value != null) result.put(key, JSONObject.wrap(value))
    return result
}

internal fun jsonArray(items: List<Any>): JSONArray = JSONArray(items)

/** A string field of a request body: a JSON null, absent or blank value reads as null. */
internal fun JSONObject.text(name: String): String? = if (isNull(name)) null else optString(name).trim().ifEmpty { null }

internal fun JSONObject.required(name: String): String = text(name) ?: throw StubError(400, "bad_request", "缺少参数 $name。")
