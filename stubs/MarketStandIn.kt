// Stand-in for the template market server (TemplateMarketApi, reached at
// <server>/market.example/daymark-api/index.php?action=...). It is not the real service: state lives
// in memory for one run. Templates with groups, access modes and review statuses; per-caller access
// states and grants (free, points purchase, member, follow, trial, subscription), drops with a
// cooling period, collects with a one-time points award, use counts, creator limits, the card check
// and uploads that wait for review ([review] plays the reviewer). Users, sessions and membership are
// the account stand-in's (membership stays unpaid there); balances and ledger rows are the points
// stand-in's.
package daymark.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class MarketStandIn(private val account: AccountStandIn, private val points: PointsStandIn) {
    private class Refusal(val status: Int, message: String) : Exception(message)

    private class Author(val id: Long, val name: String, val official: Boolean)

    private class Tpl(
        val id: Long, var title: String, var group: String, var layout: String, var access: String,
        var trialDays: Int, var price: Int, var subscribeDays: Int, var memberFree: Boolean,
        var status: String, val official: Boolean, val author: Author, var config: JSONObject, val createdAt: Long,
    ) {
        var rejectReason = ""
        var downloads = 0
        var uses = 0
        var collects = 0
        var updatedAt = createdAt
    }

    /** One user's hold on one template: [until] 0 = no end; member grants last while a member. */
    private class Grant(val id: Long, val authType: String, val until: Long, val at: Long)

    private val day = 86_400_000L
    private val cooling = 3_600_000L
    private val collectAward = 2L
    private val priceRange = 1..5
    private val trialChoices = listOf(3, 7, 14)
    private val subscribeChoices = listOf(30)
    private val groups = listOf("minimal", "paper", "film", "nature", "type", "festive")
    private val layouts = setOf("hero", "stack", "ring", "split", "poster", "custom")
    private val rowTypes = listOf("name", "reading", "date", "text", "divider", "accent", "spacer", "band")
    private val sizes = listOf("xs", "sm", "md", "lg", "xl")
    private val aligns = listOf("start", "center", "end")
    private val maxRows = 12
    private val maxCharsPerRow = 40
    private val maxCharsTotal = 300

    private val templates = linkedMapOf<Long, Tpl>()
    private val grants = hashMapOf<Pair<Long, Long>, Grant>()
    private val cooldowns = hashMapOf<Pair<Long, Long>, Long>()
    private val trialsUsed = hashSetOf<Pair<Long, Long>>()
    private val subscribed = hashSetOf<Pair<Long, Long>>()
    private val collected = hashSetOf<Pair<Long, Long>>()
    private val awarded = hashSetOf<Pair<Long, Long>>()
    private val usedBy = hashSetOf<Pair<Long, Long>>()
    private val follows = hashSetOf<Pair<Long, Long>>()
    private var seq = 100L

    init {
        val official = Author(1, "时迹官方", true)
        val maker = Author(2, "纸上人", false)
        seed("素白", "minimal", "hero", "free", official, "#FAF8F2", "#171512", "#B8452F")
        seed("夜航", "film", "ring", "free", official, "#1B1A18", "#F2EDE4", "#D9A441")
        seed("晨雾", "nature", "split", "member", maker, "#EEF1EC", "#1F2A22", "#5C8A64")
        seed("旧信", "paper", "stack", "price", maker, "#F4EBDD", "#2A211A", "#9B3D2B", price = 3)
        seed("铅字", "type", "poster", "follow", maker, "#FFFFFF", "#111111", "#C23B22")
        seed("灯会", "festive", "hero", "trial", maker, "#FFF4E8", "#3A1E12", "#D0402B", trialDays = 7)
    }

    private fun seed(
        title: String, group: String, layout: String, access: String, author: Author,
        background: String, ink: String, accent: String, price: Int = 0, trialDays: Int = 0,
    ) {
        val config = JSONObject().put("layout", layout).put("font", "serif").put("description", "$title · ${group}组的一套模板")
            .put("palette", JSONObject().put("background", background).put("ink", ink).put("muted", "#8F887B").put("accent", accent).put("line", "#DED7C9"))
        val t = Tpl(++seq, title, group, layout, access, trialDays, price, 0, false, "approved", author.official, author, config, seq * 1000)
        templates[t.id] = t
    }

    // ---- hooks for tests and the start command ----

    /** The reviewer's decision on an upload: approved, or rejected with [reason]. */
    @Synchronized fun review(id: Long, approve: Boolean, reason: String = "") {
        val t = templates.getValue(id)
        t.status = if (approve) "approved" else "rejected"
        t.rejectReason = if (approve) "" else reason
    }

    /** How many times [id] was used in saved events. */
    @Synchronized fun usesOf(id: Long): Int = templates[id]?.uses ?: 0

    /** The id of the template titled [title]. */
    @Synchronized fun idOf(title: String): Long = templates.values.first { it.title == title }.id

    // ---- HTTP ----

    @Synchronized
    fun handle(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val raw = String(ex.requestBody.readBytes(), Charsets.UTF_8)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val (status, envelope) = try {
            val caller = token?.let { account.userIdOf(it) ?: throw Refusal(401, "登录已过期，请重新登录") }
            val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
            200 to JSONObject().put("ok", true).put("data", action(q["action"].orEmpty(), caller, body, q))
        } catch (r: Refusal) {
            r.status to JSONObject().put("ok", false).put("error", r.message)
        }
        val bytes = envelope.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun action(name: String, caller: Long?, body: JSONObject, q: Map<String, String>): JSONObject {
        if (name == "templates") return list(caller, q)
        if (name == "template_detail") return row(visible(caller, q["id"]?.toLongOrNull() ?: 0L), caller)
        val me = caller ?: throw Refusal(401, "先登录")
        return when (name) {
            "template_grant" -> grant(me, visible(me, body.optLong("id")), body.optString("verb"))
            "template_drop" -> visible(me, body.optLong("template_id")).let { t ->
                if (grants.remove(me to t.id) == null) throw Refusal(409, "还没有获取这套模板")
                cooldowns[me to t.id] = now() + cooling
                JSONObject().put("template", row(t, me))
            }
            "template_collect" -> collect(me, visible(me, body.optLong("template_id")))
            "template_use" -> visible(me, body.optLong("id")).let { t ->
                if (state(t, me).first !in owned && t.author.id != me) throw Refusal(403, "还没有获取这套模板")
                t.uses++
                val first = usedBy.add(me to t.id)
                points.taskDone(me, "use_template")
                JSONObject().put("first", first).put("balance", points.balance(me))
            }
            "template_limits" -> limits(me)
            "template_card_preview" -> preview(body)
            "template_upload" -> upload(me, body, null)
            "template_update" -> upload(me, body, own(me, body.optLong("template_id")))
            "template_takedown" -> own(me, body.optLong("id")).let { t ->
                t.status = "off"
                JSONObject().put("message", "已下架")
            }
            else -> throw Refusal(404, "没有这个接口")
        }
    }

    private fun list(caller: Long?, q: Map<String, String>): JSONObject {
        val group = q["group"].orEmpty()
        val rows = when {
            q["mine"] == "1" -> (caller ?: throw Refusal(401, "先登录")).let { me -> templates.values.filter { it.author.id == me } }
            q["author_id"] != null -> templates.values.filter { it.author.id == q["author_id"]!!.toLong() && it.status == "approved" }
            else -> templates.values.filter {
                it.status == "approved" && when (q["tab"]) {
                    "official" -> it.official
                    "member" -> it.access == "member" || it.access == "member_or_follow"
                    else -> !it.official
                }
            }
        }.filter { group.isEmpty() || it.group == group }
            .sortedWith(if (q["sort"] == "hot") compareByDescending<Tpl> { it.uses + it.collects }.thenByDescending { it.id } else compareByDescending { it.id })
        // The cursor is the position to go on from.
        val from = (q["before"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val limit = q["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        val page = rows.drop(from).take(limit)
        val next = from + page.size
        return JSONObject().put("templates", JSONArray(page.map { row(it, caller) })).put("nextBefore", next)
    }

    private fun visible(caller: Long?, id: Long): Tpl {
        val t = templates[id]
        if (t == null || (t.status != "approved" && t.author.id != caller)) throw Refusal(404, "这套模板不在了")
        return t
    }

    private fun own(me: Long, id: Long): Tpl = templates[id]?.takeIf { it.author.id == me } ?: throw Refusal(404, "这不是你的作品")

    private fun member(userId: Long?) = userId != null && account.profileOf(userId)?.optBoolean("member") == true

    private val owned = setOf("ownedPerm", "ownedMember", "ownedTrial", "ownedSub")

    /** A live grant: not past its end, and a member grant only while the holder is a member. */
    private fun liveGrant(t: Tpl, userId: Long?): Grant? {
        val g = userId?.let { grants[it to t.id] } ?: return null
        if (g.until in 1..now() || (g.authType == "member" && !member(userId))) return null
        return g
    }

    /** The caller's access state, main button text and verb; a signed-out caller owns nothing. */
    private fun state(t: Tpl, userId: Long?): Triple<String, String, String> {
        val member = member(userId)
        val key = (userId ?: 0L) to t.id
        liveGrant(t, userId)?.let { g ->
            val s = when (g.authType) { "member" -> "ownedMember"; "trial" -> "ownedTrial"; "subscribe" -> "ownedSub"; else -> "ownedPerm" }
            return Triple(s, "使用", "use")
        }
        if (userId != null && (cooldowns[key] ?: 0L) > now()) return Triple("cooling", "冷却中", "none")
        val following = userId != null && (userId to t.author.id) in follows
        return when (t.access) {
            "price" -> if (t.memberFree && member) Triple("memberGet", "会员免费获取", "member") else Triple("needPurchase", "${t.price} 迹点购买", "purchase")
            "member" -> if (member) Triple("memberGet", "会员免费获取", "member") else Triple("memberOnly", "开通会员", "member")
            "follow" -> if (following) Triple("getByFollow", "获取", "follow") else Triple("needFollow", "关注作者并获取", "follow")
            "member_or_follow" -> if (member) Triple("memberGet", "会员免费获取", "member") else Triple("needFollow", "关注作者获取", "follow")
            "trial" -> if (userId != null && key in trialsUsed) Triple("trialUsed", "试用已用完", "none") else Triple("startTrial", "试用 ${t.trialDays} 天", "trial")
            "subscribe" -> if (userId != null && key in subscribed) Triple("subOver", "续订 ${t.price} 迹点", "renew") else Triple("needSubscribe", "订阅 ${t.price} 迹点 / ${t.subscribeDays} 天", "subscribe")
            else -> Triple("free", "免费获取", "fetch")
        }
    }

    private fun grant(me: Long, t: Tpl, verb: String): JSONObject {
        val (state, _, allowed) = state(t, me)
        if (state == "memberOnly") throw Refusal(403, "会员专属，开通会员后才能获取")
        if (verb != allowed || verb == "none" || verb == "use") throw Refusal(409, "这套模板现在不能这样获取")
        val key = me to t.id
        val until = when (verb) {
            "purchase" -> 0L.also { charge(me, t, t.price) }
            "trial" -> (now() + t.trialDays * day).also { trialsUsed += key }
            "subscribe", "renew" -> {
                // A member's first period is free when the author chose so.
                charge(me, t, if (t.memberFree && member(me) && key !in subscribed) 0 else t.price)
                subscribed += key
                now() + t.subscribeDays * day
            }
            "follow" -> 0L.also { follows += me to t.author.id }
            else -> 0L
        }
        val authType = when (verb) { "member" -> "member"; "trial" -> "trial"; "subscribe", "renew" -> "subscribe"; else -> verb }
        if (grants.put(key, Grant(++seq, authType, until, now())) == null) t.downloads++
        return JSONObject().put("template", row(t, me))
    }

    private fun charge(me: Long, t: Tpl, amount: Int) {
        if (amount <= 0) return
        if (!points.debit(me, amount.toLong(), "template", "模板《${t.title}》", "template:${t.id}")) {
            throw Refusal(402, "迹点不够，还差 ${amount - points.balance(me)} 迹点")
        }
    }

    private fun collect(me: Long, t: Tpl): JSONObject {
        val key = me to t.id
        val on = if (collected.remove(key)) false else collected.add(key)
        t.collects += if (on) 1 else -1
        // The first collect of a template pays once; collecting again later does not.
        val award = if (on && awarded.add(key)) collectAward else 0L
        if (award > 0) points.credit(me, award, "collect", "收藏模板《${t.title}》", "collect:${t.id}")
        return JSONObject().put("collected", on).put("collects", t.collects).put("awarded", award).put("balance", points.balance(me))
    }

    private fun accessOptions(member: Boolean) =
        listOf("free", "price", "follow", "trial") + if (member) listOf("member", "member_or_follow", "subscribe") else emptyList()

    private fun cardSpec() = JSONObject().put("rowTypes", JSONArray(rowTypes)).put("bandKinds", JSONArray(listOf("dir", "name")))
        .put("sizes", JSONArray(sizes)).put("aligns", JSONArray(aligns)).put("maxRows", maxRows)
        .put("maxCharsPerRow", maxCharsPerRow).put("maxCharsTotal", maxCharsTotal)
        .put("fonts", JSONArray(listOf("serif", "sans", "mono"))).put("paletteKeys", JSONArray(listOf("background", "ink", "muted", "accent", "line")))

    private fun limits(me: Long): JSONObject {
        val member = member(me)
        return JSONObject().put("level", 1).put("accessOptions", JSONArray(accessOptions(member)))
            .put("priceMin", priceRange.first).put("priceCap", priceRange.last).put("platformMax", 50)
            .put("trialDaysAllowed", JSONArray(trialChoices)).put("subscribeDaysAllowed", JSONArray(subscribeChoices))
            .put("member", member).put("htmlAllowed", member).put("cardSpec", cardSpec())
    }

    /** The card check: cleaned rows, per-row issues, and a refusal for what breaks the card rules. */
    private fun check(card: JSONArray): Triple<JSONArray, JSONArray, String?> {
        val rows = JSONArray()
        val issues = JSONArray()
        var rejected: String? = null
        var readings = 0
        var chars = 0
        if (card.length() > maxRows) rejected = "卡面最多 $maxRows 行"
        for (i in 0 until card.length()) {
            val r = card.optJSONObject(i)
            val t = r?.optString("t").orEmpty()
            if (r == null || t !in rowTypes) {
                issues.put(JSONObject().put("i", i + 1).put("why", "不认识的行型，已去掉"))
                continue
            }
            val x = r.optString("x")
            if (t == "reading" && ++readings > 1) rejected = "reading 最多只能有 1 行"
            if (Regex("<|https?://").containsMatchIn(x)) rejected = "不要在卡面里写链接或 HTML"
            if (t == "text") {
                if (x.length > maxCharsPerRow) issues.put(JSONObject().put("i", i + 1).put("why", "超过 $maxCharsPerRow 字"))
                chars += x.length
            }
            val s = r.optString("s").takeIf { it in sizes } ?: "md"
            val a = r.optString("a").takeIf { it in aligns } ?: "start"
            if (r.has("s") && s != r.optString("s")) issues.put(JSONObject().put("i", i + 1).put("why", "字号只能是 ${sizes.joinToString("/")}"))
            rows.put(JSONObject().put("t", t).put("s", s).put("a", a).put("x", if (t == "text" || t == "band") x.take(maxCharsPerRow) else "")
                .put("b", if (r.optString("b") in setOf("1", "true")) 1 else 0).put("d", 0).put("f", 0))
        }
        if (chars > maxCharsTotal) rejected = "文字合计最多 $maxCharsTotal 字"
        return Triple(rows, issues, rejected)
    }

    /** HTML cards: h1 → name, h2 → date, p → text, hr → divider; scripts refuse the card, other tags drop. */
    private fun htmlCard(html: String): Pair<JSONArray, JSONObject> {
        val card = JSONArray()
        val kept = linkedSetOf<String>()
        val dropped = linkedSetOf<String>()
        Regex("<hr\\s*/?>|<(\\w+)[^>]*>(.*?)</\\1>", RegexOption.DOT_MATCHES_ALL).findAll(html).forEach { m ->
            val tag = m.groupValues[1].lowercase().ifEmpty { "hr" }
            val text = m.groupValues[2].replace(Regex("<[^>]*>"), "").trim()
            val row = when (tag) {
                "h1" -> JSONObject().put("t", "name").put("s", "lg")
                "h2" -> JSONObject().put("t", "date").put("s", "sm")
                "p" -> JSONObject().put("t", "text").put("x", text)
                "hr" -> JSONObject().put("t", "divider")
                else -> null
            }
            if (row == null) dropped += tag else { kept += tag; card.put(row) }
        }
        val report = JSONObject().put("kept", JSONArray(kept.toList())).put("dropped", JSONArray(dropped.toList()))
        if (Regex("<script", RegexOption.IGNORE_CASE).containsMatchIn(html)) report.put("rejected", "卡面不能带脚本")
        return card to report
    }

    private fun preview(body: JSONObject): JSONObject {
        val (source, htmlReport) = if (body.has("html")) htmlCard(body.optString("html")) else (body.optJSONArray("card") ?: JSONArray()) to JSONObject()
        val (rows, issues, rejected) = check(source)
        val report = htmlReport.put("rows", rows.length()).put("issues", issues)
        (htmlReport.opt("rejected") ?: rejected)?.let { report.put("rejected", it) }
        return JSONObject().put("card", rows).put("htmlReport", report).put("cardSpec", cardSpec())
    }

    private fun upload(me: Long, body: JSONObject, existing: Tpl?): JSONObject {
        val title = body.optString("title").trim()
        val access = body.optString("access")
        val price = body.optInt("price")
        val trialDays = body.optInt("trial_days")
        val subscribeDays = body.optInt("subscribe_days")
        if (title.isEmpty() || title.length > 20) throw Refusal(400, "标题要 1 到 20 个字")
        if (body.optString("group") !in groups) throw Refusal(400, "分组不对")
        if (body.optString("layout") !in layouts) throw Refusal(400, "版式不对")
        if (access !in accessOptions(member(me))) throw Refusal(403, "这个获取方式要会员才能选")
        if ((access == "price" || access == "subscribe") && price !in priceRange) throw Refusal(400, "价格要在 ${priceRange.first}-${priceRange.last} MP 之间")
        if (access == "trial" && trialDays !in trialChoices) throw Refusal(400, "试用天数只能是${trialChoices.dropLast(1).joinToString("、")}或${trialChoices.last()}天")
        if (access == "subscribe" && subscribeDays !in subscribeChoices) throw Refusal(400, "每期只能是 ${subscribeChoices.joinToString("、")} 天")
        val config = runCatching { JSONObject(body.optString("config")) }.getOrElse { throw Refusal(400, "配置不是 JSON") }
        if (body.optString("layout") == "custom" && existing == null) {
            val html = body.optString("card_html")
            if (html.isNotBlank() && !member(me)) throw Refusal(403, "HTML 卡面要会员才能用")
            val source = if (html.isNotBlank()) htmlCard(html).first else body.optJSONArray("card") ?: JSONArray()
            val (rows, _, rejected) = check(source)
            if (rejected != null) throw Refusal(400, rejected)
            if (rows.length() == 0) throw Refusal(400, "自定义版式要有卡面")
            config.put("card", rows)
        }
        val t = existing ?: Tpl(++seq, title, "", "", access, 0, 0, 0, false, "pending", false, Author(me, account.profileOf(me)?.optString("username").orEmpty(), false), config, now())
            .also { templates[it.id] = it }
        t.title = title
        t.group = body.optString("group")
        t.layout = body.optString("layout")
        t.access = access
        t.price = price
        t.trialDays = trialDays
        t.subscribeDays = subscribeDays
        t.memberFree = body.optInt("member_free") == 1
        if (existing != null) t.config = config.apply { existing.config.optJSONArray("card")?.let { put("card", it) } }
        t.status = "pending"
        t.rejectReason = ""
        t.updatedAt = now()
        return JSONObject().put("id", t.id).put("status", t.status).put("message", "已提交，审核通过后上架")
    }

    private fun row(t: Tpl, caller: Long?): JSONObject {
        val (state, text, verb) = state(t, caller)
        val g = liveGrant(t, caller)
        val access = JSONObject().put("state", state).put("label", text).put("action", JSONObject().put("text", text).put("verb", verb))
            .put("cooldownUntil", caller?.let { cooldowns[it to t.id] }?.takeIf { it > now() } ?: 0L)
            .put("grant", g?.let { JSONObject().put("id", it.id).put("source", "market").put("authType", it.authType).put("status", "active").put("expiresAt", it.until).put("grantedAt", it.at) } ?: JSONObject.NULL)
            .put("balance", caller?.let { points.balance(it) } ?: 0L)
        val label = when (t.access) {
            "price" -> "${t.price} 迹点"
            "member" -> "会员专属"
            "follow" -> "关注解锁"
            "member_or_follow" -> "会员 · 关注解锁"
            "trial" -> "试用 ${t.trialDays} 天"
            "subscribe" -> "订阅 ${t.price} 迹点 / ${t.subscribeDays} 天"
            else -> "免费"
        }
        return JSONObject().put("id", t.id).put("title", t.title).put("groupKey", t.group).put("layout", t.layout)
            .put("access", t.access).put("accessLabel", label).put("accessState", access)
            .put("trialDays", t.trialDays).put("price", t.price).put("subscribeDays", t.subscribeDays).put("memberFree", t.memberFree)
            .put("status", t.status).put("officialKey", "").put("isOfficial", t.official).put("sortOrder", 0)
            .put("rejectReason", t.rejectReason).put("downloads", t.downloads).put("uses", t.uses).put("collects", t.collects)
            .put("collected", caller != null && (caller to t.id) in collected).put("collectAmount", collectAward)
            .put("createdAt", t.createdAt).put("updatedAt", t.updatedAt)
            .put("author", JSONObject().put("id", t.author.id).put("uid", t.author.id.toString()).put("username", t.author.name)
                .put("avatar", JSONObject.NULL).put("official", t.author.official).put("member", member(t.author.id)).put("beta", false).put("developer", false))
            .put("config", t.config)
    }

    private fun now() = System.currentTimeMillis()
}
