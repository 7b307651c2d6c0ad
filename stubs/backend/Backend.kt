/*
 * Replacement for the app's backend, which can't be had here: one small HTTP server with in-memory
 * state, serving only the endpoints that the app's screens call. Tests and the start command run
 * it on 127.0.0.1 at the port of the app's backend_base_url setting.
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/** One request as a handler sees it. */
class Request(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val params: Map<String, String>,
    val headers: Map<String, String>,
    val body: String
) {
    /** The JSON body, or an empty object. */
    val json: JsonObject by lazy {
        if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
    }

    /** The logged-in user's token, from the Authorization header. */
    val token: String? get() = headers["authorization"]?.removePrefix("Bearer ")
}

/** What a handler answers: a status and a body that Gson writes as JSON. */
class Reply(val status: Int, val body: Any?)

fun ok(body: Any?) = Reply(200, body)

/** An error answer in the shape the app reads: statusCode and message. */
fun fail(status: Int, message: String) = Reply(status, mapOf("statusCode" to status, "message" to message))

/** A group of endpoints with its own state. */
interface Api {
    fun routes(backend: Backend)
    fun reset()
}

class Backend private constructor(val port: Int) {
    private class Route(val method: String, val pattern: Regex, val names: List<String>, val handler: (Request) -> Reply)

    private val routes = mutableListOf<Route>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val gson = Gson()
    /** What the server "sent" instead of SMS or mail, newest last, for a tester to read. */
    val outbox = mutableListOf<String>()

    fun route(method: String, path: String, handler: (Request) -> Reply) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = Regex("^" + path.replace(Regex("\\{\\w+}"), "([^/]+)") + "/?$")
        routes += Route(method, pattern, names, handler)
    }

    fun send(message: String) {
        synchronized(outbox) { outbox += message }
        println("backend outbox: $message")
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath
            val query = exchange.requestURI.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.associate {
                val (k, v) = (it.split("=", limit = 2) + "")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            } ?: emptyMap()
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val matches = routes.filter { it.pattern.matches(path) }
            val route = matches.firstOrNull { it.method == exchange.requestMethod }
            when {
                route != null -> {
                    val values = route.pattern.find(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
                    synchronized(this) { route.handler(Request(exchange.requestMethod, path, query, route.names.zip(values).toMap(), headers, body)) }
                }
                matches.isNotEmpty() -> fail(405, "method not allowed")
                else -> fail(404, "no such endpoint: $path")
            }
        } catch (e: Exception) {
            fail(400, e.message ?: e.toString())
        }
        val bytes = when (val b = reply.body) {
            null -> ByteArray(0)
            is ByteArray -> b
            is JsonElement -> b.toString().toByteArray()
            else -> gson.toJson(b).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", if (reply.body is ByteArray) "image/png" else "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Forgets everything the server was told, as at a fresh start. */
    fun reset() {
        synchronized(outbox) { outbox.clear() }
        apis.forEach { it.reset() }
    }

    companion object {
        /** Every group of endpoints the server serves. */
        val apis: List<Api> = listOf(FreeTestApi, LiveClassesApi, RechargeApi, FreeResourcesApi, OtpApi, CouponApi, LiveApi, HomeApi)

        @Volatile
        private var running: Backend? = null

        /** Starts the server once per process (later calls return the running one). */
        @Synchronized
        fun start(port: Int): Backend = running ?: Backend(port).also { backend ->
            apis.forEach { it.routes(backend) }
            backend.server.createContext("/") { backend.handle(it) }
            backend.server.executor = java.util.concurrent.Executors.newFixedThreadPool(4)
            backend.server.start()
            running = backend
        }
    }
}
