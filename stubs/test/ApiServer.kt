// Stand-in for the app's API server, on the JDK's HTTP server at 127.0.0.1: GET /config answers the
// profiles (mode to uri) it holds, valid for 900 seconds, with the fields in overrides replaced.
package icu.bebes.bebes_mobile

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(vararg given: Pair<String, String>) : AutoCloseable {
    val profiles = given.toMutableList()
    val overrides = JSONObject()
    @Volatile var subscriptionActive = true
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (status, answer) = when {
                exchange.requestURI.path != "/config" -> 404 to ""
                !subscriptionActive -> 403 to JSONObject().put("error", "subscription_inactive").toString()
                else -> 200 to JSONObject().put("schema_version", 1).put("valid_until", Instant.now().plusSeconds(900).toString())
                    .put("profiles", JSONArray(profiles.map { JSONObject().put("mode", it.first).put("uri", it.second) }))
                    .apply { overrides.keys().forEach { put(it, overrides.get(it)) } }.toString()
            }
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
