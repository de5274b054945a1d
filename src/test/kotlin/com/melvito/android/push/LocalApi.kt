package com.melvito.android.push

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A loopback HTTP server for tests: answers each "METHOD path" (path under the API root) with the
 * status and body set in [answers], 404 otherwise, and keeps every request it was sent.
 */
class LocalApi : AutoCloseable {
    val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    val received = CopyOnWriteArrayList<Pair<String, String>>()
    private val host = InetAddress.getLoopbackAddress()
    private val server = HttpServer.create(InetSocketAddress(host, 0), 0).apply {
        createContext(ROOT) { exchange ->
            val key = exchange.requestMethod + " " + exchange.requestURI.path.removePrefix(ROOT)
            received += key to exchange.requestBody.readBytes().decodeToString()
            val (status, body) = answers[key] ?: (404 to """{"error":{"code":"not_found","message":"Not found."}}""")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val baseUrl = "http://${host.hostAddress}:${server.address.port}$ROOT"

    /** The bodies of the requests sent as [key], oldest first. */
    fun bodies(key: String): List<String> = received.filter { it.first == key }.map { it.second }

    override fun close() = server.stop(0)

    private companion object {
        const val ROOT = "/api/native/v1/"
    }
}
