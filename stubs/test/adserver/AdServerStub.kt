// Stand-in for the ad server, which cannot be had here: answers the SDK's wire format on
// 127.0.0.1 from adserver/inventory.json, serves the images it names, and keeps every request.
package adserver

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class AdServerStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    private val inventory = JSONObject(resource("inventory.json")!!.decodeToString().replace("{{SERVER}}", url))

    /** The init answer's end-card template; a run may set its own. */
    var endcardTemplate: String = inventory.getString("endcard_template")

    /** Each request as "METHOD path?query body", in the order received. */
    val requests = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            requests += "${exchange.requestMethod} ${exchange.requestURI} $body"
            val path = exchange.requestURI.path
            val (code, answer) = when {
                path == "/v1/init" -> if (JSONObject(body).getString("sdk_key").isEmpty()) 403 to "sdk key refused"
                    else 200 to JSONObject().put("endcard_template", endcardTemplate).toString()
                path == "/v1/bid" -> inventory.getJSONObject("ad_units").optJSONObject(JSONObject(body).getString("ad_unit_id"))
                    ?.let { 200 to JSONObject(it.toString()).put("ad_id", UUID.randomUUID().toString())
                        .put("expires_at", System.currentTimeMillis() + 3_600_000).toString() }
                    ?: (204 to null)
                path.startsWith("/img/") -> resource(path.removePrefix("/img/"))?.let { 200 to it } ?: (404 to null)
                else -> 200 to null
            }
            val bytes = if (answer is String) answer.toByteArray() else answer as ByteArray?
            exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
            bytes?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    private fun resource(name: String) = javaClass.getResourceAsStream("/adserver/$name")?.use { it.readBytes() }

    /** Waits up to five seconds for a request containing [part]. */
    fun awaitRequest(part: String): String {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            requests.firstOrNull { part in it }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no request with $part in $requests")
    }

    override fun close() = server.stop(0)
}
