// Stand-in for the ad server, which cannot be had here: answers the SDK's wire format on
// 127.0.0.1 from the inventory file adserver/inventory.json, serves the creative images it names,
// and keeps every request it receives so a run can read the tracking and ILRD calls.
package adserver

import com.sun.net.httpserver.HttpExchange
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
    var endcardTemplate: String = inventory.optString("endcard_template")

    /** Each request as "METHOD path?query body", in the order received. */
    val requests = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun resource(name: String) = javaClass.getResourceAsStream("/adserver/$name")?.use { it.readBytes() }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        requests += "${exchange.requestMethod} ${exchange.requestURI} $body"
        val path = exchange.requestURI.path
        val (code, answer) = when {
            path == "/v1/init" ->
                if (JSONObject(body).optString("sdk_key").isEmpty()) 403 to "sdk key refused".toByteArray()
                else 200 to JSONObject().put("endcard_template", endcardTemplate).toString().toByteArray()
            path == "/v1/bid" -> {
                val bid = inventory.getJSONObject("ad_units").optJSONObject(JSONObject(body).getString("ad_unit_id"))
                if (bid == null) 204 to null
                else 200 to JSONObject(bid.toString())
                    .put("ad_id", UUID.randomUUID().toString())
                    .put("expires_at", System.currentTimeMillis() + 3_600_000)
                    .toString().toByteArray()
            }
            path.startsWith("/img/") -> resource(path.removePrefix("/img/"))?.let { 200 to it } ?: (404 to null)
            else -> 200 to null
        }
        exchange.sendResponseHeaders(code, if (answer == null) -1 else answer.size.toLong())
        answer?.let { exchange.responseBody.write(it) }
    }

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
