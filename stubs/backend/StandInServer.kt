// Stand-in for the platform's server (REST and server-sent events under /api/native/v1/), used by the tests and the start.
package com.melvito.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** A failed request: answered with [status] and `{"error": {"code", "message"}}`. */
internal class Fail(val status: Int, val code: String, message: String) : RuntimeException(message)

/** A non-JSON answer (media bytes). */
internal class Raw(val type: String, val bytes: ByteArray)

/** One request as a handler sees it: path parameters, query, JSON body (or raw bytes) and the signed-in member. */
internal class Req(
    val params: Map<String, String>, val query: Map<String, String>,
    val body: JSONObject, val bytes: ByteArray, val contentType: String, val headers: Map<String, String>, private val member: Member?,
) {
    val me: Member get() = member ?: throw Fail(401, "unauthorized", "Please sign in again.")
    operator fun get(name: String): String = params.getValue(name)
    fun text(key: String): String = if (body.has(key) && !body.isNull(key)) body.optString(key) else ""
    fun need(key: String): String = text(key).trim().ifEmpty { throw Fail(422, "invalid_request", "$key is required.") }
    fun long(key: String): Long = body.opt(key).let { it as? Number ?: throw Fail(422, "invalid_request", "$key must be a number.") }.toLong()
    fun flag(key: String): Boolean = body.optBoolean(key, false)
    /** An explicit acceptance the app must send as `key: true`. */
    fun consent(key: String) { if (!flag(key)) throw Fail(422, "terms_required", "Accept the displayed terms first.") }
}

internal fun missing(what: String) = Fail(404, "not_found", "This $what is unavailable.")

private class Route(val method: String, val parts: List<String>, val public: Boolean, val once: Boolean, val handler: (Req) -> Any?)
private class Session(val memberId: String, val expiresAt: Instant, val refresh: String)
private class Event(val seq: Long, val memberId: String, val type: String, val data: JSONObject)

/**
 * An in-memory platform server on 127.0.0.1. Every answer is computed from the requests it got and
 * from the seed data it was given; each area (accounts, messages, money, scheduling, calls) keeps
 * its own state.
 */
class StandInServer(seed: InputStream, var clock: Clock = Clock.systemUTC()) {
    companion object {
        /** Reads seed.json from the class path, else from stubs/backend/seed.json under the working directory. */
        fun fromSeed(): StandInServer {
            val stream = StandInServer::class.java.getResourceAsStream("/seed.json")
                ?: File("stubs/backend/seed.json").takeIf { it.isFile }?.inputStream()
                ?: error("seed.json not found")
            return stream.use { StandInServer(it) }
        }
    }

    internal val seed = JSONObject(seed.readBytes().toString(Charsets.UTF_8))
    internal val lock = Object()
    /** Seconds an access token lives; tests may shorten it to exercise renewal. */
    var tokenLifetimeSeconds = 900L
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    @Volatile private var running = false
    private val routes = mutableListOf<Route>()
    private val sessions = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, String>()
    private val replies = HashMap<String, Any?>()
    private val events = ArrayList<Event>()
    private val counter = AtomicLong()
    private var lastSeq = 0L

    internal val accounts = Accounts(this)
    internal val chat = Chat(this)
    internal val money = Money(this)
    internal val schedule = Schedule(this)
    internal val calls = Calls(this)

    init {
        accounts.load()
        chat.load()
        money.load()
        schedule.load()
    }

    val port: Int get() = http?.address?.port ?: 0
    val baseUrl: String get() = "http://127.0.0.1:$port/api/native/v1/"

    /** Binds 127.0.0.1 on [port] (0 picks a free one) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
        val executor = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/api/native/v1/") { exchange -> serve(exchange) }
        running = true
        server.start()
        http = server
        pool = executor
        return this.port
    }

    fun stop() {
        running = false
        synchronized(lock) { lock.notifyAll() }
        http?.stop(0)
        pool?.shutdownNow()
        http = null
    }

    // ---- shared helpers for the areas ----

    internal fun now(): Instant = clock.instant().truncatedTo(ChronoUnit.MILLIS)
    internal fun stamp() = now().toString()
    /** The seed catalogue list [name] (products, gifts, placements, …). */
    internal fun catalogue(name: String) = seed.getJSONObject("catalogue").getJSONArray(name).objects()
    internal fun nextId(prefix: String) = "$prefix-${counter.incrementAndGet()}"
    internal fun token() = UUID.randomUUID().toString().replace("-", "")

    internal fun route(method: String, pattern: String, public: Boolean = false, once: Boolean = true, handler: (Req) -> Any?) {
        routes += Route(method, pattern.split('/'), public, once, handler)
    }

    /** Issues a fresh access and refresh token pair for [member], in the shape auth/verify and auth/login answer. */
    internal fun openSession(member: Member): JSONObject {
        val token = token()
        val refresh = token()
        val expires = now().plusSeconds(tokenLifetimeSeconds)
        sessions[token] = Session(member.id, expires, refresh)
        refreshTokens[refresh] = member.id
        return obj("token" to token, "refreshToken" to refresh, "expiresAt" to expires.toString(), "member" to accounts.memberJson(member))
    }

    /** Rotates [refresh]: the old pair stops working and a new one is issued. */
    internal fun renewSession(refresh: String): JSONObject {
        val memberId = refreshTokens.remove(refresh) ?: throw Fail(401, "invalid_session", "Please sign in again.")
        sessions.entries.removeIf { it.value.refresh == refresh }
        val member = accounts.members[memberId]?.takeUnless { it.deleted } ?: throw Fail(401, "invalid_session", "Please sign in again.")
        return openSession(member)
    }

    internal fun closeSession(token: String?) {
        sessions.remove(token)?.let { refreshTokens.remove(it.refresh) }
    }

    internal fun closeAllSessions(memberId: String) {
        sessions.values.filter { it.memberId == memberId }.forEach { refreshTokens.remove(it.refresh) }
        sessions.entries.removeIf { it.value.memberId == memberId }
        refreshTokens.entries.removeIf { it.value == memberId }
    }

    private fun memberFor(token: String?): Member? {
        val session = sessions[token ?: return null] ?: return null
        if (!session.expiresAt.isAfter(now())) return null
        return accounts.members[session.memberId]?.takeUnless { it.deleted }
    }

    /** Queues a realtime event for each member in [to]; open event streams deliver it at once. */
    internal fun emit(to: Collection<String>, type: String, data: JSONObject) {
        to.toSet().forEach { events += Event(++lastSeq, it, type, data) }
        if (events.size > 5000) events.subList(0, events.size - 5000).clear()
        lock.notifyAll()
    }

    // ---- HTTP ----

    private fun serve(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath.removePrefix("/api/native/v1/")
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            if (exchange.requestMethod == "GET" && path == "events") return stream(exchange, token)
            val segments = path.split('/').map { URLDecoder.decode(it, "UTF-8") }
            // A literal segment wins over a placeholder, so "profiles/placements" is not read as a profile id.
            val match = routes.mapNotNull { route -> bind(route, exchange.requestMethod, segments)?.let { route to it } }.minByOrNull { it.second.size }
                ?: return send(exchange, 404, error("not_found", "No such endpoint."))
            val (route, params) = match
            val bytes = exchange.requestBody.readBytes()
            val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            val body = if (contentType.startsWith("application/json") && bytes.isNotEmpty()) {
                try { JSONObject(bytes.toString(Charsets.UTF_8)) } catch (_: Exception) { return send(exchange, 400, error("invalid_json", "The request body is not a JSON object.")) }
            } else JSONObject()
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() }
            val result = synchronized(lock) {
                val member = memberFor(token)
                if (!route.public && member == null) throw Fail(401, "unauthorized", "Please sign in again.")
                val req = Req(params, query, body, bytes, contentType, headers, member)
                // A repeated requestId replays the first answer instead of acting twice.
                val key = body.optString("requestId").takeIf { route.once && it.isNotEmpty() && member != null }
                    ?.let { "${member!!.id} ${exchange.requestMethod} ${route.parts.joinToString("/")} $it" }
                if (key != null && replies.containsKey(key)) replies[key] else route.handler(req).also { if (key != null) replies[key] = it }
            }
            when (result) {
                is Raw -> sendRaw(exchange, result)
                is JSONObject, is JSONArray -> send(exchange, 200, JSONObject().put("data", result))
                else -> send(exchange, 200, JSONObject().put("data", JSONObject()))
            }
        } catch (failure: Fail) {
            send(exchange, failure.status, error(failure.code, failure.message ?: failure.code))
        } catch (failure: IOException) {
            exchange.close()
        } catch (failure: Exception) {
            send(exchange, 500, error("server_error", failure.toString()))
        }
    }

    private fun bind(route: Route, method: String, segments: List<String>): Map<String, String>? {
        if (route.method != method || route.parts.size != segments.size) return null
        val params = HashMap<String, String>()
        route.parts.zip(segments).forEach { (part, value) ->
            if (part.startsWith("{")) { if (value.isEmpty()) return null; params[part.trim('{', '}')] = value } else if (part != value) return null
        }
        return params
    }

    private fun error(code: String, message: String) = JSONObject().put("error", JSONObject().put("code", code).put("message", message))

    private fun send(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sendRaw(exchange: HttpExchange, raw: Raw) {
        exchange.responseHeaders.set("Content-Type", raw.type)
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(200, raw.bytes.size.toLong())
        exchange.responseBody.use { it.write(raw.bytes) }
    }

    /** `GET events`: a text/event-stream of this member's events, resumed after `Last-Event-ID` when sent. */
    private fun stream(exchange: HttpExchange, token: String?) {
        val member = synchronized(lock) { memberFor(token) } ?: return send(exchange, 401, error("unauthorized", "Please sign in again."))
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        var cursor = exchange.requestHeaders.getFirst("Last-Event-ID")?.toLongOrNull() ?: synchronized(lock) { lastSeq }
        val out = exchange.responseBody
        try {
            // The stream's position comes first, so a client that reconnects later resumes from it (Last-Event-ID).
            val position = JSONObject().put("id", "$cursor").put("type", "stream.ready").put("data", JSONObject())
            out.write("id: $cursor\nevent: stream.ready\ndata: $position\n\n".toByteArray()); out.flush()
            while (running) {
                val batch = synchronized(lock) {
                    var ready = events.filter { it.seq > cursor && it.memberId == member.id }
                    if (ready.isEmpty()) { lock.wait(15_000); ready = events.filter { it.seq > cursor && it.memberId == member.id } }
                    ready
                }
                if (batch.isEmpty()) out.write(": keep-alive\n\n".toByteArray())
                batch.forEach {
                    val envelope = JSONObject().put("id", it.seq.toString()).put("type", it.type).put("data", it.data)
                    out.write("id: ${it.seq}\nevent: ${it.type}\ndata: $envelope\n\n".toByteArray())
                    cursor = it.seq
                }
                out.flush()
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            exchange.close()
        }
    }
}

// ---- JSON helpers (only the org.json API that Android's org.json also has) ----

internal fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
    pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
}

internal fun arr(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }

internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

internal fun JSONObject.keyList(): List<String> = keys().asSequence().toList()

internal fun JSONObject.copy(): JSONObject = JSONObject(toString())

internal fun JSONObject.without(vararg keys: String): JSONObject = copy().apply { keys.forEach { remove(it) } }

internal fun JSONObject.instant(key: String): Instant = Instant.parse(getString(key))

internal fun JSONObject.str(key: String): String = getString(key)

internal fun List<JSONObject>.byId(id: String) = firstOrNull { it.str("id") == id }

/** The records whose [key] names [m]. */
internal fun List<JSONObject>.of(m: Member, key: String = "memberId") = filter { it.str(key) == m.id }
