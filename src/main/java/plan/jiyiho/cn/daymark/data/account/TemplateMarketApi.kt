/*
 * Wraps a JSON-over-HTTP template market backend as suspend functions. Each function builds a
 * query map or a JSON body, sends it through request, and turns the returned data object into
 * domain types. request runs on the IO dispatcher and gets its connection from open, which
 * URL-encodes the action and query onto the base URL and adds a Bearer header when a token is
 * given. It throws ApiException when the body is not JSON, when the envelope's ok is false, or
 * when an IOException occurs. The parse helpers are lenient: absent fields fall back to defaults
 * through opt*, and rows without a positive id or a title are dropped. Calls share no state except
 * baseUrl.
 */
package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.data.ServerSetting
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.DeviceIdentity
import plan.jiyiho.cn.daymark.domain.MarketTemplate
import plan.jiyiho.cn.daymark.domain.Palette
import plan.jiyiho.cn.daymark.domain.TemplateAccessAction
import plan.jiyiho.cn.daymark.domain.TemplateAccessState
import plan.jiyiho.cn.daymark.domain.TemplateAuthor
import plan.jiyiho.cn.daymark.domain.TemplateCardRow
import plan.jiyiho.cn.daymark.domain.TemplateCollectResult
import plan.jiyiho.cn.daymark.domain.TemplateConfigPreview
import plan.jiyiho.cn.daymark.domain.TemplateGrant
import plan.jiyiho.cn.daymark.domain.TemplateGrantResult
import plan.jiyiho.cn.daymark.domain.TemplateMarketPage
import plan.jiyiho.cn.daymark.domain.TemplateUploadReceipt
import plan.jiyiho.cn.daymark.domain.TemplateUseResult

/** 模板卡片行转 JSON；可选字段仅在有值时写入 */
fun cardRowsToJson(rows: List<TemplateCardRow>): JSONArray = JSONArray().apply {
    // Each row always writes t, s and a. x is written only when non-blank, and b, d and f only as
    // 1 when true, so a row with blank x and all flags false becomes just {"t":…,"s":…,"a":…}.
    // parseCardRows reads the 1 back through flagOf.
    rows.forEach { r ->
        put(JSONObject().put("t", r.t).put("s", r.s).put("a", r.a).apply {
            if (r.x.isNotBlank()) put("x", r.x)
            if (r.b) put("b", 1)
            if (r.d) put("d", 1)
            if (r.f) put("f", 1)
        })
    }
}

/**
 * 模板商城 + 个人工坊接口层。
 *
 * 纯 JDK HttpURLConnection，无第三方依赖；统一信封 {ok,data,error}；
 * 鉴权 Bearer；自带超时 + 用户向报错。调用放协程 IO 线程（withContext），不阻塞 UI。
 *
 * 卡片行用短名（t s a x b d f）。
 */
class TemplateMarketApi(
    private val baseUrl: String = ServerSetting.url("https://market.example/daymark-api/index.php"),
) {

    // ---- 市场 ----

    suspend fun list(
        token: String?,
        tab: String,
        group: String,
        sort: String,
        before: Long,
        limit: Int = PAGE_LIMIT,
    ): TemplateMarketPage {
        // group is left out when empty and before when not positive, so before = 0 asks for the
        // first page. Pass the previous page's nextBefore to get the next one.
        val query = buildMap {
            put("tab", tab)
            put("sort", sort)
            if (group.isNotEmpty()) put("group", group)
            if (before > 0) put("before", before.toString())
            put("limit", limit.toString())
        }
        return parsePage(request("templates", token = token, query = query))
    }

    /**
     * Same paging as list, but mine=1 takes the place of tab and sort, and the page size is fixed
     * at PAGE_LIMIT.
     */
    suspend fun mine(token: String, group: String, before: Long): TemplateMarketPage {
        val query = buildMap {
            put("mine", "1")
            if (group.isNotEmpty()) put("group", group)
            if (before > 0) put("before", before.toString())
            put("limit", PAGE_LIMIT.toString())
        }
        return parsePage(request("templates", token = token, query = query))
    }

    // 某作者的模板列表
    suspend fun authorTemplates(
        token: String?,
        authorId: Long,
        before: Long,
    ): TemplateMarketPage {
        // Only author_id, before and limit are sent, so no tab, sort or group filter applies here.
        val query = buildMap {
            put("author_id", authorId.toString())
            if (before > 0) put("before", before.toString())
            put("limit", PAGE_LIMIT.toString())
        }
        return parsePage(request("templates", token = token, query = query))
    }

    suspend fun detail(token: String?, id: Long): MarketTemplate {
        val data =
            request("template_detail", token = token, query = mapOf("id" to id.toString()))
        // parseRow yields null for a missing object, an id ≤ 0 or an empty title, so any of those
        // becomes ApiException with code 0 instead of a half-filled template.
        return parseRow(data) ?: throw ApiException(0, "接口没按契约回话")
    }

    // ---- 收录 / 试用 ----

    suspend fun grant(token: String, id: Long, verb: String): TemplateGrantResult {
        // JSONObject.put 返回 this，可直接链式调用
        val body = JSONObject().put("id", id).put("verb", verb)
        val data = request("template_grant", "POST", token, body = body)
        // Here the template sits under data.template, not at the top level of data as in detail.
        val template = parseRow(data.optJSONObject("template"))
            ?: throw ApiException(0, "接口没按契约回话")
        // accessState is taken from the parsed template itself rather than from a separate
        // response field. file is null when it is absent, JSON null or empty.
        return TemplateGrantResult(
            template = template,
            accessState = template.accessState,
            file = data.nullableString("file"),
        )
    }

    suspend fun drop(token: String, id: Long): TemplateGrantResult {
        // drop sends the id under template_id where grant sends id, but it parses the response the
        // same way.
        val body = JSONObject().put("template_id", id)
        val data = request("template_drop", "POST", token, body = body)
        val template = parseRow(data.optJSONObject("template"))
            ?: throw ApiException(0, "接口没按契约回话")
        return TemplateGrantResult(
            template = template,
            accessState = template.accessState,
            file = data.nullableString("file"),
        )
    }

    suspend fun use(token: String, id: Long): TemplateUseResult {
        val body = JSONObject().put("id", id)
        val data = request("template_use", "POST", token, body = body)
        // When first or balance is absent, optBoolean and optLong give false and 0.
        return TemplateUseResult(
            first = data.optBoolean("first"),
            balance = data.optLong("balance"),
        )
    }

    // ---- 收藏 ----

    suspend fun collect(token: String, id: Long): TemplateCollectResult {
        val body = JSONObject().put("template_id", id)
        val data = request("template_collect", "POST", token, body = body)
        // Absent fields default to false or 0, so a response with no data still yields a result
        // object.
        return TemplateCollectResult(
            collected = data.optBoolean("collected"),
            collects = data.optInt("collects"),
            awarded = data.optInt("awarded"),
            balance = data.optLong("balance"),
        )
    }

    // ---- 工坊 ----

    // card / cardHtml / subscribeDays 非空（>0）时才带入
    suspend fun upload(
        token: String,
        title: String,
        groupKey: String,
        layout: String,
        access: String,
        trialDays: Int,
        price: Int,
        memberFree: Boolean,
        configJson: String,
        card: List<TemplateCardRow> = emptyList(),
        cardHtml: String = "",
        subscribeDays: Int = 0,
    ): TemplateUploadReceipt {
        // The core fields are always sent, with member_free as the integer 1 or 0 rather than a
        // boolean.
        val body = JSONObject()
            .put("title", title)
            .put("group", groupKey)
            .put("layout", layout)
            .put("access", access)
            .put("trial_days", trialDays)
            .put("price", price)
            .put("member_free", if (memberFree) 1 else 0)
            .put("config", configJson)
        // An empty card list, a blank cardHtml or subscribeDays ≤ 0 leaves the key out entirely
        // rather than sending an empty value.
        if (card.isNotEmpty()) body.put("card", cardRowsToJson(card))
        if (cardHtml.isNotBlank()) body.put("card_html", cardHtml)
        if (subscribeDays > 0) body.put("subscribe_days", subscribeDays)
        val data = request("template_upload", "POST", token, body = body)
        // optLong and optString give 0 and "" when the server omits id, status or message.
        return TemplateUploadReceipt(
            id = data.optLong("id"),
            status = data.optString("status"),
            message = data.optString("message"),
        )
    }

    // 编辑已发布作品
    suspend fun update(
        token: String,
        id: Long,
        title: String,
        groupKey: String,
        layout: String,
        access: String,
        trialDays: Int,
        price: Int,
        memberFree: Boolean,
        configJson: String,
        subscribeDays: Int = 0,
    ): TemplateUploadReceipt {
        // Carries template_id plus the same fields as upload, but never card or card_html.
        val body = JSONObject()
            .put("template_id", id)
            .put("title", title)
            .put("group", groupKey)
            .put("layout", layout)
            .put("access", access)
            .put("trial_days", trialDays)
            .put("price", price)
            .put("member_free", if (memberFree) 1 else 0)
            .put("config", configJson)
        if (subscribeDays > 0) body.put("subscribe_days", subscribeDays)
        val data = request("template_update", "POST", token, body = body)
        // When the response has no id or an id ≤ 0, the id that was sent is used. For example,
        // sending id 42 and getting back {"status":"…"} yields 42.
        return TemplateUploadReceipt(
            id = data.optLong("id").takeIf { it > 0 } ?: id,
            status = data.optString("status"),
            message = data.optString("message"),
        )
    }

    suspend fun limits(token: String): TemplateCreatorLimits {
        val data = request("template_limits", token = token)
        return parseLimits(data)
    }

    // 提交前预览：card 与 html 二选一
    suspend fun previewCard(
        token: String,
        card: JSONArray? = null,
        html: String? = null,
    ): TemplateCardPreview {
        // Exactly one of card and html must be non-null. Both null or both set throws
        // IllegalArgumentException before any network call.
        require((card == null) != (html == null)) { "card 与 html 只能带一份" }
        val body = if (card != null) {
            JSONObject().put("card", card)
        } else {
            JSONObject().put("html", html)
        }
        val data = request("template_card_preview", "POST", token, body = body)
        return parseCardPreview(data)
    }

    // 已发布作品下架
    suspend fun takedown(token: String, id: Long): String {
        val body = JSONObject().put("id", id)
        val data = request("template_takedown", "POST", token, body = body)
        // A missing or blank server message is replaced by a fixed text.
        return data.optString("message").ifBlank { "已下架" }
    }

    // ---- 底层 ----

    private suspend fun request(
        action: String,
        method: String = "GET",
        token: String? = null,
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // open only configures the connection; the request actually goes out at outputStream or
        // responseCode inside the try.
        val conn = open(action, token, query)
        conn.requestMethod = method
        // doOutput and the content type must be set before the output stream is opened.
        if (method == "POST") {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (method == "POST") {
                // A POST with a null body still sends "{}".
                val bytes = (body ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)
                conn.outputStream.use { it.write(bytes) }
            }
            val code = conn.responseCode
            // Non-2xx responses are read from errorStream, which can be null. raw then stays null,
            // and JSONObject("") fails, which gives the status-based message: code 503 yields the
            // server-error text, and code 404 the no-response text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            val json = runCatching { JSONObject(raw ?: "") }.getOrElse {
                throw ApiException(
                    code,
                    if (code >= 500) "服务器开小差了" else "服务器没有回应",
                )
            }
            // 无论 HTTP 码，信封 ok=false 即失败（error 优先，兜底"请求没成功"）
            if (!json.optBoolean("ok")) {
                throw ApiException(code, json.optString("error").ifBlank { "请求没成功" })
            }
            // A missing data object becomes an empty one, so the callers' opt* reads return their
            // defaults.
            json.optJSONObject("data") ?: JSONObject()
        } catch (e: ApiException) {
            // Passes ApiException through unchanged so the status code and message chosen above
            // reach the caller.
            throw e
        } catch (e: IOException) {
            // 超时、网络断开、TLS 异常以及写/读 stream 抛的 IOException 都翻成用户向 ApiException
            throw ApiException(0, "网络不通，检查一下连接")
        } finally {
            // Runs on success and on every failure path, after the body has been fully read.
            conn.disconnect()
        }
    }

    private fun open(
        action: String,
        token: String?,
        query: Map<String, String>,
    ): HttpURLConnection {
        // "?action=" is appended straight to baseUrl, so baseUrl is expected to carry no query of
        // its own. For example, action templates with {tab=hot, limit=20} gives
        // baseUrl?action=templates&tab=hot&limit=20, in the map's insertion order.
        val url = buildString {
            append(baseUrl)
            append("?action=").append(URLEncoder.encode(action, "UTF-8"))
            query.forEach { (k, v) ->
                append('&').append(URLEncoder.encode(k, "UTF-8"))
                    .append('=').append(URLEncoder.encode(v, "UTF-8"))
            }
        }
        return (URL(url).openConnection() as HttpURLConnection).apply {
            // Connect times out after 15 s and read after 20 s. The resulting
            // SocketTimeoutException is an IOException, which request maps to the network message.
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", DeviceIdentity.userAgent)
            // A null token sends no Authorization header. An empty string still sends "Bearer ".
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
    }

    // ---- 解析 ----

    private fun parsePage(data: JSONObject): TemplateMarketPage {
        // A missing templates array gives an empty page. Entries that are not objects, or that
        // parseRow rejects, are skipped without an error.
        val arr = data.optJSONArray("templates") ?: JSONArray()
        val list = buildList {
            for (i in 0 until arr.length()) parseRow(arr.optJSONObject(i))?.let(::add)
        }
        // nextBefore is 0 when absent.
        return TemplateMarketPage(templates = list, nextBefore = data.optLong("nextBefore"))
    }

    private fun parseRow(d: JSONObject?): MarketTemplate? {
        if (d == null) return null
        val id = d.optLong("id")
        val title = d.optString("title")
        // An id of 0 or below, or an empty title, rejects the row, and the callers drop or throw
        // on the null.
        if (id <= 0 || title.isEmpty()) return null
        // layout defaults to "hero" when blank, but parseConfig gets the raw layout string, which
        // may still be blank.
        return MarketTemplate(
            id = id,
            title = title,
            groupKey = d.optString("groupKey"),
            layout = d.optString("layout").ifBlank { "hero" },
            access = d.optString("access"),
            accessLabel = d.optString("accessLabel"),
            accessState = parseAccess(d.optJSONObject("accessState")),
            trialDays = d.optInt("trialDays"),
            price = d.optInt("price"),
            subscribeDays = d.optInt("subscribeDays"),
            memberFree = d.optBoolean("memberFree"),
            status = d.optString("status"),
            officialKey = d.optString("officialKey"),
            isOfficial = d.optBoolean("isOfficial"),
            sortOrder = d.optInt("sortOrder"),
            rejectReason = d.optString("rejectReason"),
            downloads = d.optInt("downloads"),
            uses = d.optInt("uses"),
            collects = d.optInt("collects"),
            collected = d.optBoolean("collected"),
            collectAmount = d.optInt("collectAmount"),
            createdAt = d.optLong("createdAt"),
            updatedAt = d.optLong("updatedAt"),
            author = parseAuthor(d.optJSONObject("author")),
            config = parseConfig(d.opt("config"), fallbackLayout = d.optString("layout")),
            file = d.nullableString("file"),
        )
    }

    private fun parseAccess(d: JSONObject?): TemplateAccessState {
        // An absent accessState gives the default TemplateAccessState(). An absent action gives
        // empty text and verb, and an absent grant gives null.
        if (d == null) return TemplateAccessState()
        val action = d.optJSONObject("action")
        val grant = d.optJSONObject("grant")
        return TemplateAccessState(
            state = d.optString("state"),
            label = d.optString("label"),
            action = TemplateAccessAction(
                text = action?.optString("text") ?: "",
                verb = action?.optString("verb") ?: "",
            ),
            cooldownUntil = d.optLong("cooldownUntil"),
            grant = grant?.let {
                TemplateGrant(
                    id = it.optLong("id"),
                    source = it.optString("source"),
                    authType = it.optString("authType"),
                    status = it.optString("status"),
                    expiresAt = it.optLong("expiresAt"),
                    grantedAt = it.optLong("grantedAt"),
                )
            },
            balance = d.optLong("balance"),
        )
    }

    private fun parseAuthor(d: JSONObject?): TemplateAuthor {
        // An absent author gives the default TemplateAuthor(). An empty avatar becomes null.
        if (d == null) return TemplateAuthor()
        return TemplateAuthor(
            id = d.optLong("id"),
            uid = d.optString("uid"),
            username = d.optString("username"),
            avatar = d.optString("avatar").ifEmpty { null },
            official = d.optBoolean("official"),
            member = d.optBoolean("member"),
            beta = d.optBoolean("beta"),
            developer = d.optBoolean("developer"),
        )
    }

    // config 可能是对象，也可能是 JSON 字符串；缺 layout 时用 fallbackLayout 补
    private fun parseConfig(raw: Any?, fallbackLayout: String = ""): TemplateConfigPreview {
        // A string config is parsed as JSON. An unparsable string, null or any other type returns
        // TemplateConfigPreview.EMPTY.
        val d = when (raw) {
            is JSONObject -> raw
            is String -> runCatching { JSONObject(raw) }.getOrNull()
            else -> null
        } ?: return TemplateConfigPreview.EMPTY
        val p = d.optJSONObject("palette")
        return TemplateConfigPreview(
            font = d.optString("font"),
            layout = d.optString("layout").ifBlank { fallbackLayout },
            description = d.optString("description"),
            palette = p?.let {
                // palette is null when the key is absent. source keeps the whole parsed config
                // object.
                Palette(
                    background = it.optString("background"),
                    ink = it.optString("ink"),
                    muted = it.optString("muted"),
                    accent = it.optString("accent"),
                    line = it.optString("line"),
                )
            },
            source = d,
        )
    }

    private fun parseLimits(d: JSONObject): TemplateCreatorLimits {
        // intOrNull separates absent or JSON null (null) from a real 0, so priceCap null means no
        // value was given, while 0 means a cap of 0.
        return TemplateCreatorLimits(
            level = d.optInt("level"),
            accessOptions = stringArray(d.optJSONArray("accessOptions")),
            priceMin = intOrNull(d, "priceMin"),
            priceCap = intOrNull(d, "priceCap"),
            platformMax = intOrNull(d, "platformMax"),
            trialDaysAllowed = intArray(d.optJSONArray("trialDaysAllowed")),
            subscribeDaysAllowed = intArray(d.optJSONArray("subscribeDaysAllowed")),
            member = d.optBoolean("member"),
            htmlAllowed = d.optBoolean("htmlAllowed"),
            cardSpec = parseCardSpec(d.optJSONObject("cardSpec")),
        )
    }

    private fun parseCardSpec(d: JSONObject?): TemplateCardSpec? {
        // Returns null when no cardSpec object is present.
        if (d == null) return null
        return TemplateCardSpec(
            rowTypes = stringArray(d.optJSONArray("rowTypes")),
            bandKinds = stringArray(d.optJSONArray("bandKinds")),
            sizes = stringArray(d.optJSONArray("sizes")),
            aligns = stringArray(d.optJSONArray("aligns")),
            maxRows = d.optInt("maxRows"),
            maxCharsPerRow = d.optInt("maxCharsPerRow"),
            maxCharsTotal = d.optInt("maxCharsTotal"),
            fonts = stringArray(d.optJSONArray("fonts")),
            paletteKeys = stringArray(d.optJSONArray("paletteKeys")),
        )
    }

    private fun parseCardPreview(d: JSONObject): TemplateCardPreview {
        // A missing htmlReport is treated as empty: kept and dropped become empty lists, rows
        // becomes 0 and rejected becomes null.
        val report = d.optJSONObject("htmlReport") ?: JSONObject()
        val issuesArr = report.optJSONArray("issues") ?: JSONArray()
        // 走 parseCardRows 同一份宽容解析，标志位 0/1 或真假都吃
        val cardArr = d.optJSONArray("card")
        return TemplateCardPreview(
            card = parseCardRows(cardArr),
            kept = stringArray(report.optJSONArray("kept")),
            dropped = stringArray(report.optJSONArray("dropped")),
            rejected = report.nullableString("rejected"),
            rows = report.optInt("rows"),
            issues = buildList {
                for (i in 0 until issuesArr.length()) {
                    // Non-object issue entries are skipped. The stored i comes from the entry's
                    // own "i" field, not from the loop index.
                    val x = issuesArr.optJSONObject(i) ?: continue
                    add(TemplateCardIssue(i = x.optInt("i"), why = x.optString("why")))
                }
            },
            cardSpec = parseCardSpec(d.optJSONObject("cardSpec")),
        )
    }

    /**
     * A missing key, JSON null or an empty string all give null. Other values go through toString,
     * so the number 5 becomes "5".
     */
    private fun JSONObject.nullableString(key: String): String? = opt(key)
        ?.takeIf { it != JSONObject.NULL }
        ?.toString()
        ?.ifEmpty { null }

    // 0/1、"0"/"1"、true/false 都吃，不按类型强解析
    private fun flagOf(v: Any?): Boolean {
        // Only the exact strings "1" and "true" count as set. 1 and true pass, while "TRUE", 2,
        // 1.0 (which becomes "1.0") and null are false.
        val s = v?.toString() ?: return false
        return s == "1" || s == "true"
    }

    private fun parseCardRows(arr: JSONArray?): List<TemplateCardRow> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                // Rows without t are skipped. s defaults to "md" and a to "start" when blank.
                val t = r.optString("t").takeIf { it.isNotEmpty() } ?: continue
                add(TemplateCardRow(
                    t = t,
                    s = r.optString("s").ifBlank { "md" },
                    a = r.optString("a").ifBlank { "start" },
                    x = r.optString("x"),
                    b = flagOf(r.opt("b")),
                    d = flagOf(r.opt("d")),
                    f = flagOf(r.opt("f")),
                ))
            }
        }
    }

    private fun stringArray(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // optString turns non-string entries into text. Empty or missing entries are
                // dropped, so the list can be shorter than the array.
                val s = arr.optString(i)
                if (s.isNotEmpty()) add(s)
            }
        }
    }

    private fun intArray(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        return buildList {
            // optInt gives 0 for non-numeric entries, so they stay in the list as 0 instead of
            // being dropped.
            for (i in 0 until arr.length()) add(arr.optInt(i))
        }
    }

    private fun intOrNull(d: JSONObject, key: String): Int? =
        if (d.has(key) && !d.isNull(key)) d.optInt(key) else null

    companion object {
        /**
         * Page size used by mine and authorTemplates, and by list unless the caller overrides it.
         */
        private const val PAGE_LIMIT = 20

        const val OFFICIAL_LIMIT = 50
    }
}
