// Stand-in for the app's own backends (the update host; the account, market and points servers
// come with their parts): one small HTTP server on 127.0.0.1 with in-memory state. It is not the
// real service. The app reaches it through the `daymark.server` setting (data/ServerSetting),
// under which each coded backend keeps its host as the first path segment.
package daymark.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(port: Int = 0) {
    /** A release the update host offers: its metadata and the file it points to. */
    data class Release(val versionName: String, val versionCode: Long, val notes: List<String>, val file: ByteArray)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    @Volatile var release = Release("1.0.0", 1, emptyList(), "daymark 1.0.0".toByteArray())

    /** How many times the release metadata was asked for. */
    @Volatile var metaRequests = 0

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** The account server's account actions (AccountStandIn.kt). */
    val account = AccountStandIn { url }

    /** The points wallet (mall) and the account server's activity actions (PointsStandIn.kt). */
    val points = PointsStandIn(account)

    /** The template market server (MarketStandIn.kt). */
    val market = MarketStandIn(account, points)

    /** The account server's circle actions (CircleStandIn.kt). */
    val circle = CircleStandIn(account, points) { url }

    /** The account server's messages and chat actions, and the sync they answer (ChatStandIn.kt). */
    val chat = ChatStandIn(account, circle) { url }

    init {
        // Requests run side by side, so a long poll (post_live) does not hold up the others.
        http.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        http.createContext("/updates.example/DayMark/") { ex -> ex.use { updates(it) } }
        http.createContext("/server.example/daymark-api/") { ex -> ex.use { if (chat.owns(it)) chat.handle(it) else if (circle.owns(it)) circle.handle(it) else if (points.ownsActivity(it)) points.handleActivity(it) else account.handle(it) } }
        http.createContext("/mall.example/daymark-api/") { ex -> ex.use { points.handleMall(it) } }
        http.createContext("/market.example/daymark-api/") { ex -> ex.use { market.handle(it) } }
    }

    fun start(): StandInServer = apply {
        http.start()
        System.setProperty("daymark.server", url)
    }

    fun stop() {
        http.stop(0)
        System.clearProperty("daymark.server")
    }

    private fun updates(ex: HttpExchange) {
        val r = release
        when (ex.requestURI.path.substringAfterLast('/')) {
            "app.json" -> send(ex, 200, JSONObject().also { metaRequests++ }
                .put("version", r.versionName)
                .put("code", r.versionCode)
                .put("notes", JSONArray(r.notes))
                .put("size", r.file.size)
                .put("url", "$url/updates.example/DayMark/daymark-${r.versionName}.apk")
                .toString().toByteArray(), "application/json")
            "daymark-${r.versionName}.apk" -> send(ex, 200, r.file, "application/vnd.android.package-archive")
            else -> send(ex, 404, ByteArray(0), "text/plain")
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }
}
