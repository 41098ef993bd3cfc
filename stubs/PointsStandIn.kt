// Stand-in for the points wallet of the app's own servers: the MP mall (MpApi, reached at
// <server>/mall.example/daymark-api/index.php?action=mp_...) and the activity actions of the
// account server (AccountApi's activity_state / activity_claim / activity_bind). It is not the real
// service: state lives in memory for one run. One wallet per user with a ledger; a daily check-in
// (once a day, with its streak); products with stock and per-user limits; redeems that are
// idempotent per request id and checked against balance and stock; beginner and advanced tasks
// whose claims credit the wallet once. Users and sessions are the account stand-in's.
package daymark.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class PointsStandIn(private val account: AccountStandIn) {
    /** The server's calendar day; check-ins count per day. Tests move it to pass days. */
    @Volatile var today: () -> LocalDate = { LocalDate.now() }

    /** The activity actions, served on the account server's URL. */
    val activityActions = setOf("activity_state", "activity_claim", "activity_bind")

    private class Refusal(val status: Int, message: String) : Exception(message)

    private class Tx(val id: Long, val direction: String, val kind: String, val amount: Long, val title: String, val bizKey: String, val at: Long)

    private class Order(val id: Long, val product: Product, val at: Long)

    private class Product(
        val id: Long, val sku: String, val kind: String, val title: String, val subtitle: String,
        val price: Long, var stock: Int, val perUserLimit: Int,
    )

    private class Task(val key: String, val name: String, val reward: Long)

    private class AdvTask(val pf: String, val flow: String, val name: String, val sub: String, val label: String)

    private class Wallet {
        var balance = 0L
        var earned = 0L
        var spent = 0L
        val txs = mutableListOf<Tx>()
        val checkins = sortedSetOf<LocalDate>()
        val orders = mutableListOf<Order>()
        val requests = hashMapOf<String, Order>()
        val bought = hashMapOf<Long, Int>()
        val claimed = mutableSetOf<String>()
        val claimedOn = mutableSetOf<LocalDate>()
        val done = mutableSetOf<String>()
        val accounts = hashMapOf<String, String>()
        val verified = mutableSetOf<String>()
    }

    private val checkinAmount = 10L
    private val products = listOf(
        Product(1, "skin_paper", "skin", "小组件纸本皮肤", "换上米白纸纹的小组件", 10, 5, 1),
        Product(2, "stickers_terms", "sticker", "节气贴纸包", "二十四节气的动态贴纸", 30, -1, 0),
    )
    private val tasks = listOf(
        Task("bind_email", "绑定邮箱", 10),
        Task("first_event", "记下第一个时刻", 10),
        Task("checkin_3", "累计签到 3 天", 20),
        Task("use_template", "用一次模板", 10),
        Task("follow_official", "关注官方账号", 10),
        Task("like_post", "给一条动态点赞", 5),
        Task("comment_post", "评论一条动态", 5),
    )
    private val advTasks = listOf(
        AdvTask("xhs", "follow", "关注小红书 @时迹", "关注后填上你的小红书号，核对后可领", "会员 7 天"),
        AdvTask("douyin", "follow", "关注抖音 @时迹", "关注后填上你的抖音号，核对后可领", "会员 7 天"),
        AdvTask("group", "group", "加入官方 QQ 群", "绑定 QQ 后加群，进群即可领", "会员 15 天"),
    )
    private val basicGift = "会员 3 天"
    private val advGift = "+100 迹点"
    private val advGiftMp = 100L
    private val groupNo = "614230987"
    private val wallets = hashMapOf<Long, Wallet>()
    private var seq = 0L

    // ---- hooks for the other stand-ins and for tests ----

    /** The wallet balance of a user (the template market's paid templates read it). */
    @Synchronized fun balance(userId: Long): Long = wallet(userId).balance

    /** Credits a user's wallet with a ledger row (e.g. the market's collect awards). */
    @Synchronized fun credit(userId: Long, amount: Long, kind: String, title: String, bizKey: String) =
        book(wallet(userId), "in", kind, amount, title, bizKey)

    /** Spends from a user's wallet with a ledger row; false, and nothing spent, past the balance. */
    @Synchronized fun debit(userId: Long, amount: Long, kind: String, title: String, bizKey: String): Boolean {
        val w = wallet(userId)
        if (w.balance < amount) return false
        book(w, "out", kind, amount, title, bizKey)
        return true
    }

    /** Another part of the server saw the user do a beginner task (follow, like, comment, use a template). */
    @Synchronized fun taskDone(userId: Long, key: String) {
        wallet(userId).done += key
    }

    /** The operator checked the followed account the user entered for [pf]. */
    @Synchronized fun verify(userId: Long, pf: String) {
        wallet(userId).verified += pf
    }

    // ---- HTTP ----

    fun ownsActivity(ex: HttpExchange): Boolean = query(ex)["action"] in activityActions

    @Synchronized fun handleMall(ex: HttpExchange) = serve(ex) { action, userId, body, q ->
        val w = wallet(userId)
        when (action) {
            "mp_summary" -> JSONObject().put("balance", w.balance).put("totalEarned", w.earned).put("totalSpent", w.spent)
                .put("checkedInToday", today() in w.checkins).put("checkinAmount", checkinAmount).put("streakDays", streak(w))
            "mp_checkin" -> checkin(w)
            "mp_transactions" -> {
                val direction = q["direction"].orEmpty()
                page(w.txs.filter { direction !in setOf("in", "out") || it.direction == direction }, q, 30, { it.id }, ::txJson)
            }
            "mp_rules" -> JSONObject().put("list", JSONArray(listOf(
                JSONObject().put("key", "checkin").put("title", "每日签到").put("family", "daily").put("amount", checkinAmount)
                    .put("dailyCap", 1).put("doneToday", today() in w.checkins),
                JSONObject().put("key", "task").put("title", "完成新手任务").put("family", "activity").put("amount", tasks.maxOf { it.reward })
                    .put("dailyCap", 0).put("doneToday", today() in w.claimedOn),
            )))
            "mp_products" -> JSONObject().put("list", JSONArray(products.map { productJson(it, w) }))
            "mp_redeem" -> redeem(w, body)
            "mp_orders" -> page(w.orders, q, 20, { it.id }, ::orderJson)
            else -> throw Refusal(404, "没有这个接口")
        }
    }

    @Synchronized fun handleActivity(ex: HttpExchange) = serve(ex) { action, userId, body, _ ->
        val w = wallet(userId)
        when (action) {
            "activity_state" -> activityState(userId, w)
            "activity_claim" -> JSONObject().also { claim(userId, w, body.optString("item").trim()) }
            "activity_bind" -> {
                val pf = body.optString("pf").trim()
                val acc = body.optString("acc").trim()
                if (pf != "xhs" && pf != "douyin") throw Refusal(400, "这个平台不用填账号")
                if (acc.isEmpty() || acc.length > 40) throw Refusal(400, "账号要 1 到 40 个字")
                if (pf in w.claimed) throw Refusal(409, "这个任务已经领过了")
                w.accounts[pf] = acc
                w.verified -= pf
                JSONObject()
            }
            else -> throw Refusal(404, "没有这个接口")
        }
    }

    // ---- wallet ----

    private fun checkin(w: Wallet): JSONObject {
        val day = today()
        // A second check-in the same day is answered, but nothing is awarded.
        if (day in w.checkins) return JSONObject().put("balance", w.balance).put("awarded", 0).put("already", true)
        w.checkins += day
        book(w, "in", "checkin", checkinAmount, "每日签到", "checkin:$day")
        return JSONObject().put("balance", w.balance).put("awarded", checkinAmount).put("already", false)
    }

    /** Consecutive days checked in, up to today (or yesterday while today is still open). */
    private fun streak(w: Wallet): Int {
        var day = today().let { if (it in w.checkins) it else it.minusDays(1) }
        var n = 0
        while (day in w.checkins) { n++; day = day.minusDays(1) }
        return n
    }

    private fun redeem(w: Wallet, body: JSONObject): JSONObject {
        val requestId = body.optString("request_id").trim()
        if (requestId.isEmpty()) throw Refusal(400, "缺少请求编号")
        // The same request again returns its order; it is never charged twice.
        w.requests[requestId]?.let { return JSONObject().put("balance", w.balance).put("already", true).put("order", orderJson(it)) }
        val p = products.firstOrNull { it.id == body.optLong("product_id") } ?: throw Refusal(404, "这件商品不在了")
        if (p.stock == 0) throw Refusal(409, "已经兑完了")
        if (p.perUserLimit > 0 && (w.bought[p.id] ?: 0) >= p.perUserLimit) throw Refusal(409, "这件已经兑换到上限了")
        if (w.balance < p.price) throw Refusal(400, "迹点不够，还差 ${p.price - w.balance}")
        if (p.stock > 0) p.stock--
        w.bought[p.id] = (w.bought[p.id] ?: 0) + 1
        val order = Order(++seq, p, System.currentTimeMillis())
        w.orders += order
        w.requests[requestId] = order
        book(w, "out", "redeem", p.price, "兑换 · ${p.title}", "redeem:${order.id}")
        return JSONObject().put("balance", w.balance).put("already", false).put("order", orderJson(order))
    }

    private fun book(w: Wallet, direction: String, kind: String, amount: Long, title: String, bizKey: String) {
        if (direction == "in") { w.balance += amount; w.earned += amount } else { w.balance -= amount; w.spent += amount }
        w.txs += Tx(++seq, direction, kind, amount, title, bizKey, System.currentTimeMillis())
    }

    // ---- activity ----

    private fun completed(userId: Long, w: Wallet, key: String): Boolean = key in w.done || when (key) {
        "bind_email" -> account.profileOf(userId)?.optString("email").orEmpty().isNotBlank()
        "first_event" -> account.profileOf(userId)?.optString("username")?.let { account.eventsOf(it).isNotEmpty() } == true
        "checkin_3" -> w.checkins.size >= 3
        else -> false
    }

    private fun advVisible(w: Wallet) = tasks.all { "b:${it.key}" in w.claimed }

    /** Whether an advanced task can be claimed: a checked account, or the QQ group joined. */
    private fun advReady(userId: Long, w: Wallet, pf: String): Boolean =
        if (pf == "group") account.profileOf(userId)?.optBoolean("community") == true else pf in w.verified

    private fun activityState(userId: Long, w: Wallet): JSONObject {
        val profile = account.profileOf(userId)
        val qq = profile?.optString("qq").orEmpty()
        var claimable = 0
        val basic = JSONArray(tasks.map { t ->
            val done = completed(userId, w, t.key)
            val claimed = "b:${t.key}" in w.claimed
            if (done && !claimed) claimable++
            JSONObject().put("key", t.key).put("name", t.name).put("reward_mp", t.reward).put("completed", done).put("claimed", claimed)
        })
        val visible = advVisible(w)
        val adv = JSONArray(advTasks.map { t ->
            val claimed = "a:${t.pf}" in w.claimed
            if (visible && !claimed && advReady(userId, w, t.pf)) claimable++
            JSONObject().put("pf", t.pf).put("flow", t.flow).put("name", t.name).put("sub", t.sub).put("label", t.label)
                .put("acc", w.accounts[t.pf] ?: JSONObject.NULL).put("verified", t.pf in w.verified).put("claimed", claimed)
                .put("expired", false).put("in_group", profile?.optBoolean("community") == true).put("qq_bound", qq.isNotEmpty())
        })
        return JSONObject()
            .put("basic", JSONObject().put("tasks", basic).put("gift", giftJson(basicGift, visible, ActivityGiftBasic in w.claimed))
                .put("accum_mp", tasks.filter { "b:${it.key}" in w.claimed }.sumOf { it.reward }))
            .put("adv", JSONObject().put("visible", visible).put("tasks", adv)
                .put("gift", giftJson(advGift, advTasks.all { "a:${it.pf}" in w.claimed }, ActivityGiftAdv in w.claimed)))
            .put("links", JSONObject().put("xhs", "https://xhs.example/user/daymark").put("douyin", "https://douyin.example/user/daymark").put("group", groupNo))
            .put("claimable", claimable)
            .put("qq", qq.ifEmpty { null } ?: JSONObject.NULL)
    }

    private fun claim(userId: Long, w: Wallet, item: String) {
        if (item in w.claimed) throw Refusal(409, "已经领过了")
        when {
            item.startsWith("b:") -> {
                val t = tasks.firstOrNull { it.key == item.removePrefix("b:") } ?: throw Refusal(404, "没有这个任务")
                if (!completed(userId, w, t.key)) throw Refusal(400, "任务还没完成")
                book(w, "in", "task", t.reward, "新手任务 · ${t.name}", "activity:$item")
            }
            item.startsWith("a:") -> {
                val t = advTasks.firstOrNull { it.pf == item.removePrefix("a:") } ?: throw Refusal(404, "没有这个任务")
                if (!advVisible(w)) throw Refusal(403, "新手任务全部领取后才能做进阶任务")
                if (!advReady(userId, w, t.pf)) throw Refusal(400, if (t.pf == "group") "进群后才能领" else "账号还在核对中")
                // Membership rewards are recorded as claimed; the account stand-in sells no membership to grant.
            }
            item == ActivityGiftBasic -> if (!advVisible(w)) throw Refusal(400, "新手任务还没全部领取")
            item == ActivityGiftAdv -> {
                if (!advTasks.all { "a:${it.pf}" in w.claimed }) throw Refusal(400, "进阶任务还没全部领取")
                book(w, "in", "task", advGiftMp, "进阶集齐礼", "activity:$item")
            }
            else -> throw Refusal(400, "没有这个奖励")
        }
        w.claimed += item
        w.claimedOn += today()
    }

    // ---- JSON and transport ----

    private fun giftJson(label: String, unlocked: Boolean, claimed: Boolean) =
        JSONObject().put("label", label).put("unlocked", unlocked).put("claimed", claimed)

    private fun txJson(t: Tx) = JSONObject().put("txNo", "T${t.id}").put("direction", t.direction).put("kind", t.kind)
        .put("amount", t.amount).put("title", t.title).put("status", "done").put("createdAt", t.at).put("bizKey", t.bizKey)

    private fun orderJson(o: Order) = JSONObject().put("orderNo", "MP${o.id}").put("productId", o.product.id).put("kind", o.product.kind)
        .put("title", o.product.title).put("price", o.product.price).put("status", "granted").put("createdAt", o.at).put("grantedAt", o.at)

    private fun productJson(p: Product, w: Wallet) = JSONObject().put("id", p.id).put("sku", p.sku).put("kind", p.kind)
        .put("title", p.title).put("subtitle", p.subtitle).put("cover", "").put("detail", p.subtitle).put("price", p.price)
        .put("durationDays", 0).put("stock", p.stock).put("soldOut", p.stock == 0).put("perUserLimit", p.perUserLimit)
        .put("sortOrder", p.id).put("myCount", w.bought[p.id] ?: 0)

    /** Newest first, rows with id < before (0 = first page), [limit] at most. */
    private fun <T> page(rows: List<T>, q: Map<String, String>, defaultLimit: Int, id: (T) -> Long, json: (T) -> JSONObject): JSONObject {
        val before = q["before"]?.toLongOrNull() ?: 0L
        val limit = q["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: defaultLimit
        val older = rows.sortedByDescending(id).filter { before <= 0L || id(it) < before }
        val list = older.take(limit)
        val more = older.size > limit
        return JSONObject().put("list", JSONArray(list.map(json))).put("nextBefore", if (more) id(list.last()) else 0L).put("hasMore", more)
    }

    private fun wallet(userId: Long) = wallets.getOrPut(userId) { Wallet() }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun serve(ex: HttpExchange, action: (String, Long, JSONObject, Map<String, String>) -> JSONObject) {
        val q = query(ex)
        val raw = String(ex.requestBody.readBytes(), Charsets.UTF_8)
        val (status, envelope) = try {
            val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            val userId = account.userIdOf(token) ?: throw Refusal(401, "登录已过期，请重新登录")
            200 to JSONObject().put("ok", true).put("data", action(q["action"].orEmpty(), userId, if (raw.isBlank()) JSONObject() else JSONObject(raw), q))
        } catch (r: Refusal) {
            r.status to JSONObject().put("ok", false).put("error", r.message)
        }
        val bytes = envelope.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        // The gift claim ids; the app's ActivityActionIds carry the same values.
        const val ActivityGiftBasic = "gift:basic"
        const val ActivityGiftAdv = "gift:adv"
    }
}
