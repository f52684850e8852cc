// Stands in for the app's JSON backend, which can't be had here: an in-memory HTTP server on 127.0.0.1 (a free
// port) that keeps its own state and computes every answer from it and the request. Tests and the start example
// point the app's server-URL setting at baseUrl. Each area's endpoints live in a file of their own beside this one.
package de.ralvevel.android.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiFailure(val status: Int, message: String, val code: String? = null, val fieldErrors: JsonArray? = null) :
    RuntimeException(message)

class Reply(
    val status: Int,
    val body: String,
    val headers: Map<String, String> = emptyMap(),
    val bytes: ByteArray = body.toByteArray(),
    val contentType: String = "application/json; charset=utf-8",
)

class Call(
    val backend: StandInBackend,
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val rawBody: ByteArray,
    val contentType: String,
    val headers: Map<String, String>,
    val sessionToken: String?,
) {
    val json: JsonObject by lazy {
        if (rawBody.isEmpty() || !contentType.startsWith("application/json")) JsonObject(emptyMap())
        else Json.parseToJsonElement(rawBody.decodeToString()) as JsonObject
    }
    val setCookies = mutableListOf<String>()

    /** The signed-in account, or a 401 as the real server answers without a session cookie. */
    val account: Account
        get() = sessionToken?.let { backend.sessions[it] }?.let { backend.accounts[it] }
            ?: throw ApiFailure(401, "Please sign in.", "unauthenticated")

    fun string(name: String): String? = (json[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: query[name]

    fun int(name: String): Int? = (json[name] as? JsonPrimitive)?.content?.toIntOrNull() ?: query[name]?.toIntOrNull()

    fun required(name: String): String = string(name)?.trim()?.takeIf { it.isNotEmpty() }
        ?: throw ApiFailure(422, "$name is required.", "validation", fieldError(name, "Required."))
}

class Account(
    val id: Int,
    var email: String,
    var password: String,
    var firstName: String,
    var lastName: String,
    var nickname: String,
) {
    var verified = true
    var twoFactorSecret: String? = null
    var twoFactorEnabled = false
    var isAdmin = false
    val pushTokens = linkedMapOf<String, Boolean>()
    val extra = mutableMapOf<String, JsonElement>()
}

class StandInBackend : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = mutableMapOf<String, (Call) -> Reply>()
    private val nextId = AtomicInteger(100)
    private val requestCounter = AtomicInteger()
    private val areaStates = mutableMapOf<String, Any>()

    val accounts = linkedMapOf<Int, Account>()
    val sessions = mutableMapOf<String, Int>()
    /** Every request as "METHOD path", for tests that check what the app sent. */
    val requests = mutableListOf<String>()
    /** Uploaded files: the path of the address handed out for each (uploads/…) → its bytes, answered to a GET. */
    private val uploads = mutableMapOf<String, ByteArray>()
    /** Test control: every request gets a 500 while this is set. */
    @Volatile var failing = false
    var latestVersion = "1.0.22"
    var latestBuild = "23"
    var minimumSupportedVersion = "1.0.0"
    var forceUpdate = false

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        // one line per area: each area's endpoints and state live in its own file (XxxRoutes.kt)
        accountRoutes(); passkeyRoutes()
        playersRoutes()
        moreRoutes(); adminRoutes(); reportsRoutes()
        sessionsRoutes()
        phaseRoutes(); consoleCupRoutes()
        kniffelRoutes(); flip7Routes()
        gamesRoutes()
        dashboardRoutes()
        server.start()
    }

    /** The state of one area (players, nights …), made on first use; other areas read it through the same key. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> area(key: String, create: () -> T): T = synchronized(this) { areaStates.getOrPut(key, create) as T }

    fun newId(): Int = nextId.incrementAndGet()

    fun route(path: String, handler: (Call) -> Reply) {
        routes[path.trimStart('/')] = handler
    }

    /** Keeps an uploaded file under [path] and gives its address. */
    fun upload(path: String, bytes: ByteArray): String = synchronized(this) { uploads[path] = bytes; baseUrl + path }

    fun addAccount(email: String, password: String, firstName: String = "Test", lastName: String = "User",
                   nickname: String = firstName): Account =
        synchronized(this) { Account(newId(), email, password, firstName, lastName, nickname).also { accounts[it.id] = it } }

    fun accountByEmail(email: String): Account? =
        accounts.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    /** A fresh session cookie for the account (sign-in). */
    fun openSession(call: Call, account: Account) {
        val token = UUID.randomUUID().toString()
        sessions[token] = account.id
        call.setCookies += "$SessionCookie=$token; Path=/; HttpOnly"
    }

    fun ok(data: JsonElement = JsonObject(emptyMap()), status: Int = 200, headers: Map<String, String> = emptyMap()) =
        Reply(status, buildJsonObject {
            put("ok", true)
            put("data", data)
            put("meta", buildJsonObject { put("request_id", "req-${requestCounter.incrementAndGet()}") })
        }.toString(), headers)

    private fun failure(error: ApiFailure) = Reply(error.status, buildJsonObject {
        put("ok", false)
        put("error", error.message)
        error.code?.let { put("code", it) }
        put("meta", buildJsonObject { put("request_id", "req-${requestCounter.incrementAndGet()}") })
        error.fieldErrors?.let { put("field_errors", it) }
    }.toString())

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path.trimStart('/')
            synchronized(this) { requests += "${exchange.requestMethod} $path" }
            if (failing) throw ApiFailure(500, "The server is unavailable.", "unavailable")
            val handler = routes[path] ?: synchronized(this) { uploads[path] }?.let { file ->
                { _: Call -> Reply(200, "", bytes = file, contentType = URLConnection.guessContentTypeFromName(path)) }
            } ?: throw ApiFailure(404, "Not found: $path", "not_found")
            val cookie = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
                .map { it.trim() }.firstOrNull { it.startsWith("$SessionCookie=") }?.substringAfter('=')
            val call = Call(
                backend = this,
                method = exchange.requestMethod,
                path = path,
                query = queryOf(exchange.requestURI.rawQuery),
                rawBody = exchange.requestBody.readBytes(),
                contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty(),
                headers = exchange.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() },
                sessionToken = cookie,
            )
            val result = synchronized(this) {
                try { handler(call) } catch (error: ApiFailure) { failure(error) }
            }
            call.setCookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
            result
        } catch (error: ApiFailure) {
            failure(error)
        } catch (error: Exception) {
            failure(ApiFailure(500, error.toString(), "internal"))
        }
        val bytes = reply.bytes
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0).let { }

    companion object {
        const val SessionCookie = "ralvevel_session"

        private fun queryOf(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { part ->
                val (key, value) = (part.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
            }
    }
}

fun fieldError(field: String, message: String, playerId: Int? = null): JsonArray = JsonArray(listOf(buildJsonObject {
    put("field", field)
    put("message", message)
    playerId?.let { put("player_id", it) }
}))

fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJson() })
    is Iterable<*> -> JsonArray(map { it.toJson() })
    else -> error("no JSON for $this")
}
