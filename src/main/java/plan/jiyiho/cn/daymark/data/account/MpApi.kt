/*
 * Calls a points-mall HTTP API and turns each reply into a typed value. Each public method passes
 * an action name to request(), which uses open() to build the URL and headers, sends the call on
 * the IO dispatcher, and checks the reply's "ok" flag. request() then takes the "data" object and
 * checks it with parseMpPayload for that same action. The caller parses it again through payload()
 * and casts it to the matching MpPayload subtype. Failures reach callers as ApiException, with
 * status 0 when no HTTP status applies.
 */
package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.data.ServerSetting
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.DeviceIdentity
import plan.jiyiho.cn.daymark.domain.MpCheckin
import plan.jiyiho.cn.daymark.domain.MpDirection
import plan.jiyiho.cn.daymark.domain.MpOrder
import plan.jiyiho.cn.daymark.domain.MpOrderPage
import plan.jiyiho.cn.daymark.domain.MpPayload
import plan.jiyiho.cn.daymark.domain.MpProduct
import plan.jiyiho.cn.daymark.domain.MpRedeem
import plan.jiyiho.cn.daymark.domain.MpRule
import plan.jiyiho.cn.daymark.domain.MpSummary
import plan.jiyiho.cn.daymark.domain.MpTx
import plan.jiyiho.cn.daymark.domain.MpTxPage

/**
 * 积分商城客户端。返回一律是 [parseMpPayload] 的类型化值。
 */
class MpApi(
    private val baseUrl: String = ServerSetting.url("https://mall.example/daymark-api/index.php"),
) {
    /** 我的积分概况。 */
    suspend fun summary(token: String): MpSummary =
        (payload("mp_summary", request("mp_summary", token = token)) as MpPayload.Summary).summary

    /**
     * This is a POST with no body, so request() writes an empty JSON object ("{}") as the body.
     */
    suspend fun checkin(token: String): MpCheckin =
        (payload("mp_checkin", request("mp_checkin", method = "POST", token = token)) as MpPayload.Checkin).checkin

    /** 出入账流水，每页 30 条，从 [before] 往前取。 */
    suspend fun transactions(token: String, direction: MpDirection, before: Long): MpTxPage =
        (payload(
            "mp_transactions",
            request(
                "mp_transactions",
                token = token,
                query = mapOf(
                    "direction" to direction.wire,
                    "before" to before.toString(),
                    "limit" to "30",
                ),
            ),
        ) as MpPayload.Ledger).page

    /**
     * Rules whose "key" is missing or blank are dropped by parseMpPayload, so the list can be
     * shorter than the server's array.
     */
    suspend fun rules(token: String): List<MpRule> =
        (payload("mp_rules", request("mp_rules", token = token)) as MpPayload.Rules).rules

    /**
     * Products with a missing or non-positive id are dropped while parsing.
     */
    suspend fun products(token: String): List<MpProduct> =
        (payload("mp_products", request("mp_products", token = token)) as MpPayload.Products).products

    /**
     * Pages of 20 orders, while transactions() uses pages of 30; the server's reply supplies the
     * returned page's nextBefore and hasMore.
     */
    suspend fun orders(token: String, before: Long): MpOrderPage =
        (payload(
            "mp_orders",
            request(
                "mp_orders",
                token = token,
                query = mapOf("before" to before.toString(), "limit" to "20"),
            ),
        ) as MpPayload.Orders).page

    /**
     * 兑换商品；失败会以 [ApiException] 抛出。
     */
    suspend fun redeem(token: String, productId: Long, requestId: String): MpRedeem {
        // The JSON keys here use snake_case, while the reply fields read in parseMpPayload use
        // camelCase.
        val body = JSONObject().put("product_id", productId).put("request_id", requestId)
        // The cast only holds because "mp_redeem" maps to MpPayload.Redeem in parseMpPayload. A
        // mismatched action and cast would throw ClassCastException, not ApiException.
        return (payload("mp_redeem", request("mp_redeem", method = "POST", token = token, body = body)) as MpPayload.Redeem).redeem
    }

    /**
     * request() has already checked this data with the same action, so this null branch only
     * guards the second parse. Here the status is 0.
     */
    private fun payload(action: String, data: JSONObject): MpPayload =
        parseMpPayload(action, data) ?: throw ApiException(0, "接口没按契约回话")

    /** 在 IO 线程发请求，返回校验过的 data 对象；网络错误统一转成 [ApiException]。 */
    private suspend fun request(
        action: String,
        method: String = "GET",
        token: String? = null,
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Only the URL, timeouts and headers are set up here; nothing is sent until the output
        // stream or the response code is first touched.
        val connection = open(action, token, query)
        connection.requestMethod = method
        // doOutput and Content-Type must be set before the body is written, because headers can no
        // longer change once the connection starts.
        if (method == "POST") {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }

        try {
            if (method == "POST") {
                // A null body becomes "{}", so a POST always carries a JSON object.
                connection.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)) }
            }

            // Reading responseCode performs the request when nothing was written first; an
            // IOException here goes to the network-error branch below.
            val status = connection.responseCode
            // For non-2xx codes the error stream is read so the server's JSON error text can still
            // reach the user. If that stream is null, text becomes "" and the parse below fails.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // A reply that is not JSON is mapped by status. For example, 502 with an HTML page
            // gives the server-error message, while 404 or an empty 200 body gives the no-reply
            // message.
            val response = runCatching { JSONObject(text.orEmpty()) }
                .getOrElse {
                    throw ApiException(status, if (status >= 500) "服务器开小差了" else "服务器没有回应")
                }
            // A missing "ok" counts as false. The server's "error" string is used unless it is
            // blank, and the HTTP status is kept even if it is 200.
            if (!response.optBoolean("ok")) {
                throw ApiException(status, response.optString("error").ifBlank { "请求没成功" })
            }
            (response.optJSONObject("data") ?: JSONObject()).also { data ->
                if (parseMpPayload(action, data) == null) {
                    // A missing "data" becomes an empty object, which fails every action, because
                    // each one needs "balance" or "list".
                    throw ApiException(status, "接口没按契约回话")
                }
            }
        } catch (error: ApiException) {
            // ApiException is passed through unchanged so its status and message are not replaced
            // by the generic network message.
            throw error
        } catch (_: IOException) {
            // Timeouts are IOExceptions too, so a slow server also ends up here with status 0.
            throw ApiException(0, "网络不通，检查一下连接")
        } finally {
            // The connection is released on success, on a thrown ApiException and on I/O failure
            // alike.
            connection.disconnect()
        }
    }

    private fun open(action: String, token: String?, query: Map<String, String>): HttpURLConnection {
        // The base URL is assumed to have no query string, since "?action=" is added directly.
        // Example: action mp_orders with before=0 gives "?action=mp_orders&before=0&limit=20".
        val url = buildString {
            append(baseUrl)
            append("?action=").append(URLEncoder.encode(action, "UTF-8"))
            // Keys and values are form-encoded, so a space becomes '+' and '&' becomes "%26".
            query.forEach { (key, value) ->
                append('&').append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"))
            }
        }
        return (URL(url).openConnection() as HttpURLConnection).apply {
            // Both timeouts are in milliseconds: 15 seconds to connect and 20 seconds between
            // reads.
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", DeviceIdentity.userAgent)
            // The Authorization header is left out only when token is null; every public method
            // passes one.
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
    }

}

/**
 * 按动作解析 `data` 负载；未知动作或缺关键字段时返回 null。
 */
fun parseMpPayload(action: String, data: JSONObject): MpPayload? = when (action) {
    "mp_summary" -> if (data.has("balance")) MpPayload.Summary(
        MpSummary(
            balance = data.optLong("balance"),
            totalEarned = data.optLong("totalEarned"),
            totalSpent = data.optLong("totalSpent"),
            checkedInToday = data.optBoolean("checkedInToday"),
            checkinAmount = data.optLong("checkinAmount"),
            streakDays = data.optLong("streakDays"),
        )
    ) else null

    "mp_rules" -> data.optJSONArray("list")?.let { arr ->
        MpPayload.Rules(
            List(arr.length()) { i ->
                val r = arr.optJSONObject(i) ?: return@List null
                // An entry with a blank key is skipped rather than failing the whole list.
                val key = r.optString("key").takeIf { it.isNotBlank() } ?: return@List null
                MpRule(
                    key = key,
                    title = r.optString("title"),
                    family = r.optString("family"),
                    amount = r.optLong("amount"),
                    dailyCap = r.optInt("dailyCap"),
                    doneToday = r.optBoolean("doneToday"),
                )
            }.filterNotNull(),
        )
    }

    "mp_checkin" -> if (data.has("balance")) MpPayload.Checkin(
        MpCheckin(
            awarded = data.optLong("awarded"),
            balance = data.optLong("balance"),
            already = data.optBoolean("already"),
        )
    ) else null

    "mp_products" -> data.optJSONArray("list")?.let { arr ->
        MpPayload.Products(
            List(arr.length()) { i ->
                val p = arr.optJSONObject(i)
                // A missing "id" reads as 0, so such rows are skipped along with negative ids.
                if (p == null || p.optLong("id") <= 0L) return@List null
                MpProduct(
                    id = p.optLong("id"),
                    sku = p.optString("sku"),
                    kind = p.optString("kind"),
                    title = p.optString("title"),
                    subtitle = p.optString("subtitle"),
                    cover = p.optString("cover"),
                    detail = p.optString("detail"),
                    price = p.optLong("price"),
                    durationDays = p.optInt("durationDays"),
                    stock = p.optInt("stock"),
                    soldOut = p.optBoolean("soldOut"),
                    perUserLimit = p.optInt("perUserLimit"),
                    sortOrder = p.optInt("sortOrder"),
                    myCount = p.optInt("myCount"),
                )
            }.filterNotNull(),
        )
    }

    "mp_redeem" -> if (data.has("balance")) MpPayload.Redeem(
        MpRedeem(
            already = data.optBoolean("already"),
            balance = data.optLong("balance"),
            order = data.optJSONObject("order")?.let(::orderFrom),
        )
    ) else null

    "mp_orders" -> data.optJSONArray("list")?.let { arr ->
        MpPayload.Orders(
            MpOrderPage(
                list = List(arr.length()) { i -> arr.optJSONObject(i)?.let(::orderFrom) }.filterNotNull(),
                nextBefore = data.optLong("nextBefore"),
                hasMore = data.optBoolean("hasMore"),
            )
        )
    }

    "mp_transactions" -> data.optJSONArray("list")?.let { arr ->
        MpPayload.Ledger(
            MpTxPage(
                list = List(arr.length()) { i ->
                    val t = arr.optJSONObject(i) ?: return@List null
                    // Transactions have no required field; any object entry is kept with defaults
                    // for absent values, and only non-object entries are dropped.
                    MpTx(
                        txNo = t.optString("txNo"),
                        direction = t.optString("direction"),
                        kind = t.optString("kind"),
                        amount = t.optLong("amount"),
                        title = t.optString("title"),
                        status = t.optString("status"),
                        createdAt = t.optLong("createdAt"),
                        bizKey = t.optString("bizKey"),
                    )
                }.filterNotNull(),
                nextBefore = data.optLong("nextBefore"),
                hasMore = data.optBoolean("hasMore"),
            )
        )
    }

    else -> null
}

/**
 * Shared by mp_redeem and mp_orders. A blank orderNo gives null, which leaves the redeem's order
 * empty or drops the row from the order list, without rejecting the payload.
 */
private fun orderFrom(row: JSONObject): MpOrder? {
    val orderNo = row.optString("orderNo")
    if (orderNo.isBlank()) return null
    return MpOrder(
        orderNo = orderNo,
        productId = row.optLong("productId"),
        kind = row.optString("kind"),
        title = row.optString("title"),
        price = row.optLong("price"),
        status = row.optString("status"),
        createdAt = row.optLong("createdAt"),
        grantedAt = row.optLong("grantedAt"),
    )
}
