package com.melvito.android.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A loopback HTTP server for the data tests: answer(method, path, authorization, body) gives the
 * status and JSON text of each reply; requests records "METHOD path" in arrival order.
 */
class LocalServer(private val answer: (String, String, String?, String) -> Pair<Int, String>) : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/native/v1/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/api/native/v1/")
            requests += "${exchange.requestMethod} $path"
            val (status, text) = answer(exchange.requestMethod, path, exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestBody.readBytes().decodeToString())
            val bytes = text.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun client(credentials: SessionStore) =
        ApiClient(credentials, "http://127.0.0.1:${server.address.port}/api/native/v1/", allowCleartext = true)

    override fun close() = server.stop(0)
}
