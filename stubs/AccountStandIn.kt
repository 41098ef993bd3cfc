// Stand-in for the account actions of the app's own server (AccountApi, reached at
// <server>/server.example/daymark-api/index.php?action=...). It is not the real service: the state
// lives in memory for one run. Users with salted PBKDF2 password hashes, one session (bearer token)
// per signed-in device, email codes kept in [AccountStandIn.outbox] (no mail is sent), unique
// names, avatars stored and served under .../daymark-api/img/, the {ok, data, error} envelope and a
// 401 for a missing or ended session. Billing is a stand-in too: an order stays unpaid, so nobody
// becomes a member here. Also subsidy draws, QQ binding, blocks, reports and event cloud sync.
package daymark.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class AccountStandIn(private val base: () -> String) {
    /** A code the server would have mailed: who to, what for, the code. */
    data class Mail(val to: String, val purpose: String, val code: String)

    /** Every code "sent", oldest first. Tests and the start command read codes here. */
    val outbox = CopyOnWriteArrayList<Mail>()

    /** QQ numbers in the community group; binding one of them makes the account a community member. */
    val groupMembers: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    /** Every change event_sync received, as the device sent it. */
    val received = CopyOnWriteArrayList<JSONObject>()

    fun codeFor(email: String, purpose: String): String? = outbox.lastOrNull { it.to == email && it.purpose == purpose }?.code

    /** The events stored for [username] by event_sync, as last written. */
    @Synchronized fun eventsOf(username: String): List<JSONObject> =
        users.values.firstOrNull { it.name == username }?.events?.values?.map { it.body } ?: emptyList()

    /** Admin accounts (their users carry isAdmin); the circle stand-in lets them flag posts. */
    val admins: MutableSet<Long> = java.util.Collections.synchronizedSet(mutableSetOf())

    /** Official accounts (their users carry official); following one is the follow_official task. */
    val officials: MutableSet<Long> = java.util.Collections.synchronizedSet(mutableSetOf())

    /** For the other stand-ins (points, activity): the user behind a bearer token, or null. */
    @Synchronized fun userIdOf(token: String): Long? = sessions[token]?.userId

    /** For the chat stand-in: whether [user] has blocked [other]. */
    @Synchronized fun hasBlocked(user: Long, other: Long): Boolean = users[user]?.blocked?.contains(other) == true

    /** For the other stand-ins: a user as the app sees it, plus the bound QQ and the community flag. */
    @Synchronized fun profileOf(id: Long): JSONObject? = users[id]?.let { userJson(it).put("qq", it.qq).put("community", it.community) }

    private class Refusal(val status: Int, message: String) : Exception(message)

    private class Code(val code: String, val until: Long)

    private class Stored(val body: JSONObject, val changedAt: Long)

    private class Draw(
        val id: Long, val plan: String, val kind: String, val amount: Int, val code: String, val drawnAt: Long,
        var releasedAt: Long? = null, var orderId: Long? = null, var orderStatus: String? = null,
    )

    private class Order(
        val id: Long, val plan: String, val amount: Int, val method: String, val createdAt: Long,
        val subsidy: Draw?, val bonus: Draw?,
    )

    private class User(val id: Long, var name: String, var email: String, var hash: String, var salt: ByteArray, val createdAt: Long) {
        var gender = ""
        var region = "city"
        var avatar: String? = null
        var qq = ""
        var community = false
        val member = false
        val blocked = linkedSetOf<Long>()
        val reports = mutableListOf<Pair<String, Long>>()
        val draws = mutableListOf<Draw>()
        var pending: Order? = null
        val events = linkedMapOf<String, Stored>()
    }

    private class Session(
        val id: Long, val token: String, val userId: Long, val label: String, val platform: String,
        val ip: String, val createdAt: Long,
    ) {
        var favorite = false
        var lastSeenAt = createdAt
    }

    private class Plan(val key: String, val label: String, val price: Int, val days: Int)

    // The catalogue this server sells (prices in yuan; 0 days = permanent).
    private val plans = listOf(Plan("month", "月度会员", 12, 30), Plan("year", "年度会员", 68, 365), Plan("forever", "永久会员", 168, 0))
    private val methods = listOf("wechat" to "微信支付", "alipay" to "支付宝")
    private val communityGroup = "Daymark 时迹用户群"

    private val random = SecureRandom()
    private val users = linkedMapOf<Long, User>()
    private val sessions = linkedMapOf<String, Session>()
    private val codes = hashMapOf<Pair<String, String>, Code>()
    private val images = hashMapOf<String, ByteArray>()
    private var seq = 10_000L
    private var clock = 0L

    @Synchronized
    fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.contains("/img/")) {
            val bytes = images[path.substringAfterLast('/')]
            return reply(ex, if (bytes == null) 404 else 200, bytes ?: ByteArray(0), "image/jpeg")
        }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val raw = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = if (type.startsWith("application/json")) JSONObject(String(raw, Charsets.UTF_8)) else JSONObject()
        val call = Call(ex, body, raw, type)
        val envelope = try {
            JSONObject().put("ok", true).put("data", action(query["action"].orEmpty(), call))
        } catch (r: Refusal) {
            return reply(ex, r.status, JSONObject().put("ok", false).put("error", r.message).toString().toByteArray(), "application/json")
        }
        reply(ex, 200, envelope.toString().toByteArray(), "application/json")
    }

    private inner class Call(val ex: HttpExchange, val body: JSONObject, val raw: ByteArray, val type: String) {
        val session: Session by lazy {
            val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            sessions[token]?.also { it.lastSeenAt = now() } ?: throw Refusal(401, "登录已过期，请重新登录")
        }
        val user: User get() = users.getValue(session.userId)
        fun text(key: String) = body.optString(key).trim()
    }

    private fun action(name: String, call: Call): JSONObject = when (name) {
        "email_code" -> emailCode(call)
        "check_name" -> JSONObject().put("available", userNamed(call.text("username")) == null)
        "register" -> register(call)
        "login" -> login(call)
        "logout" -> JSONObject().also { sessions.remove(call.session.token) }
        "me" -> JSONObject().put("user", userJson(call.user))
        "rename" -> call.user.let { u ->
            val name = validName(call.text("username"))
            if (userNamed(name)?.let { it !== u } == true) throw Refusal(409, "这个名字已经有人用了")
            u.name = name
            JSONObject().put("user", userJson(u))
        }
        "gender" -> call.user.let { u ->
            u.gender = call.text("gender").takeIf { it in setOf("male", "female", "") } ?: throw Refusal(400, "性别不对")
            JSONObject().put("user", userJson(u))
        }
        "region_privacy" -> call.user.let { u ->
            u.region = call.text("mode").takeIf { it == "city" || it == "province" } ?: throw Refusal(400, "位置显示方式不对")
            JSONObject().put("user", userJson(u))
        }
        "avatar" -> avatar(call)
        "password" -> call.user.let { u ->
            if (!matches(u, call.body.optString("current"))) throw Refusal(400, "当前密码不对")
            setPassword(u, call.body.optString("new"))
            JSONObject()
        }
        "reset_check" -> JSONObject().also { checkCode(call.text("email"), "reset", call.text("code"), consume = false) }
        "password_reset" -> {
            val email = call.text("email")
            val u = users.values.firstOrNull { it.email.equals(email, true) } ?: throw Refusal(404, "这个邮箱还没有注册")
            val next = call.body.optString("new")
            if (next.length < 6) throw Refusal(400, "密码至少 6 位")
            checkCode(email, "reset", call.text("code"), consume = true)
            setPassword(u, next)
            // A reset ends every session of the account.
            sessions.values.removeIf { it.userId == u.id }
            JSONObject()
        }
        "email_bind" -> call.user.let { u ->
            val email = call.text("email")
            if (users.values.any { it !== u && it.email.equals(email, true) }) throw Refusal(409, "这个邮箱已经绑在别的账号上")
            checkCode(email, "bind", call.text("code"), consume = true)
            u.email = email
            JSONObject().put("user", userJson(u))
        }
        "sessions" -> call.session.let { me ->
            val devices = JSONArray()
            sessions.values.filter { it.userId == me.userId }.forEach { s ->
                devices.put(JSONObject().put("id", s.id).put("current", s === me).put("favorite", s.favorite)
                    .put("label", s.label).put("platform", s.platform).put("ip", s.ip).put("region", "")
                    .put("lastSeenAt", s.lastSeenAt).put("createdAt", s.createdAt))
            }
            JSONObject().put("devices", devices).put("member", call.user.member)
        }
        "session_favorite" -> JSONObject().also { ownSession(call).favorite = call.body.optInt("favorite") == 1 }
        "session_logout" -> {
            val s = ownSession(call)
            if (s === call.session) throw Refusal(400, "不能退出这台设备")
            sessions.remove(s.token)
            JSONObject()
        }
        "sessions_logout_others" -> {
            val me = call.session
            // Devices marked as favourite stay signed in, as the app's confirmation says.
            val gone = sessions.values.filter { it.userId == me.userId && it !== me && !it.favorite }
            gone.forEach { sessions.remove(it.token) }
            JSONObject().put("removed", gone.size)
        }
        "membership" -> membership(call.user)
        "order" -> order(call)
        "subsidy_status" -> subsidyStatus(call.user)
        "subsidy_draw" -> subsidyDraw(call)
        "qq_bind" -> call.user.let { u ->
            val qq = call.text("qq")
            if (!qq.matches(Regex("[1-9][0-9]{4,10}"))) throw Refusal(400, "QQ 号不对")
            if (users.values.any { it !== u && it.qq == qq }) throw Refusal(409, "这个 QQ 已经绑在别的账号上")
            u.qq = qq
            u.community = qq in groupMembers
            JSONObject().put("qq", u.qq).put("community", u.community)
        }
        "qq_unbind" -> call.user.let { u ->
            u.qq = ""
            u.community = false
            JSONObject().put("qq", "").put("community", false)
        }
        "blocks" -> JSONObject().put("users", JSONArray(call.user.blocked.mapNotNull { users[it] }.map(::userJson)))
        "block", "unblock" -> call.user.let { u ->
            val target = users[call.body.optLong("user_id")]?.takeIf { it !== u } ?: throw Refusal(404, "这个用户不在了")
            if (name == "block") u.blocked += target.id else u.blocked -= target.id
            JSONObject()
        }
        "report" -> call.user.let { u ->
            val type = call.text("target_type").takeIf { it in setOf("post", "comment", "user") } ?: throw Refusal(400, "举报对象不对")
            if (call.text("reason") !in setOf("spam", "abuse", "harass", "privacy", "minor", "other")) throw Refusal(400, "请选一个举报理由")
            u.reports += type to call.body.optLong("target_id")
            JSONObject()
        }
        "report_mine" -> JSONObject().put("reports", JSONArray(call.user.reports.map { (t, id) -> JSONObject().put("targetType", t).put("targetId", id) }))
        "event_sync" -> eventSync(call)
        else -> throw Refusal(404, "没有这个接口")
    }

    private fun emailCode(call: Call): JSONObject {
        val email = call.text("email")
        val purpose = call.text("purpose")
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw Refusal(400, "邮箱格式不对")
        val owner = users.values.firstOrNull { it.email.equals(email, true) }
        when (purpose) {
            "register" -> if (owner != null) throw Refusal(409, "这个邮箱已经注册过了")
            "reset" -> if (owner == null) throw Refusal(404, "这个邮箱还没有注册")
            "bind" -> if (owner != null && owner !== call.user) throw Refusal(409, "这个邮箱已经绑在别的账号上")
            else -> throw Refusal(400, "验证码用途不对")
        }
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes[email.lowercase() to purpose] = Code(code, System.currentTimeMillis() + 10 * 60_000)
        outbox += Mail(email, purpose, code)
        return JSONObject().put("sent", true)
    }

    private fun checkCode(email: String, purpose: String, code: String, consume: Boolean) {
        val key = email.lowercase() to purpose
        val held = codes[key]
        if (held == null || held.code != code) throw Refusal(400, "验证码不对")
        if (held.until < System.currentTimeMillis()) throw Refusal(400, "验证码过期了，重新获取一个")
        if (consume) codes.remove(key)
    }

    private fun register(call: Call): JSONObject {
        val email = call.text("email")
        val name = validName(call.text("username"))
        val password = call.body.optString("password")
        if (users.values.any { it.email.equals(email, true) }) throw Refusal(409, "这个邮箱已经注册过了")
        if (userNamed(name) != null) throw Refusal(409, "这个名字已经有人用了")
        if (password.length < 6) throw Refusal(400, "密码至少 6 位")
        checkCode(email, "register", call.text("code"), consume = true)
        val user = User(++seq, name, email, "", ByteArray(0), now())
        setPassword(user, password)
        users[user.id] = user
        return signIn(user, call)
    }

    private fun login(call: Call): JSONObject {
        val id = call.text("identifier")
        val user = users.values.firstOrNull {
            it.name.equals(id, true) || it.email.equals(id, true) || it.id.toString() == id
        }
        if (user == null || !matches(user, call.body.optString("password"))) throw Refusal(400, "账号或密码不对")
        return signIn(user, call)
    }

    private fun signIn(user: User, call: Call): JSONObject {
        // The app's User-Agent reads "Daymark (Android 14; Phone; Pixel 8)".
        val parts = call.ex.requestHeaders.getFirst("User-Agent").orEmpty().substringAfter('(').substringBeforeLast(')').split(';').map { it.trim() }
        val token = hex(24)
        sessions[token] = Session(++seq, token, user.id, parts.getOrNull(2).orEmpty(), parts.getOrNull(0).orEmpty(),
            call.ex.remoteAddress.address.hostAddress, now())
        return JSONObject().put("token", token).put("user", userJson(user))
    }

    private fun avatar(call: Call): JSONObject {
        val user = call.user
        val boundary = call.type.substringAfter("boundary=", "").ifEmpty { throw Refusal(400, "没收到图片") }
        val text = String(call.raw, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { "name=\"avatar\"" in it.substringBefore("\r\n\r\n") }
        val bytes = part?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")?.toByteArray(Charsets.ISO_8859_1)
        if (bytes == null || bytes.isEmpty()) throw Refusal(400, "没收到图片")
        val name = String.format("%1\$ty%1\$tm%1\$td", System.currentTimeMillis()) + "-" + hex(6) + ".jpg"
        images[name] = bytes
        user.avatar = "${base()}/server.example/daymark-api/img/$name"
        return JSONObject().put("user", userJson(user))
    }

    private fun membership(user: User): JSONObject {
        val json = JSONObject()
            .put("member", user.member).put("memberUntil", 0L).put("group", communityGroup)
            .put("qq", user.qq).put("community", user.community)
            .put("plans", JSONArray(plans.map { JSONObject().put("key", it.key).put("label", it.label).put("price", it.price).put("days", it.days) }))
            .put("methods", JSONArray(methods.map { (key, label) -> JSONObject().put("key", key).put("label", label).put("qr", "${base()}/server.example/pay/$key") }))
        user.pending?.let { o ->
            val plan = plans.first { it.key == o.plan }
            json.put("pending", JSONObject().put("id", o.id).put("plan", o.plan).put("planLabel", plan.label)
                .put("amount", o.amount).put("method", o.method).put("createdAt", o.createdAt)
                .put("subsidyCode", o.subsidy?.code.orEmpty()).put("subsidyAmount", o.subsidy?.amount ?: 0)
                .put("bonusCode", o.bonus?.code.orEmpty()).put("bonusAmount", o.bonus?.amount ?: 0)
                .put("totalSubsidy", (o.subsidy?.amount ?: 0) + (o.bonus?.amount ?: 0)))
        }
        return json
    }

    private fun order(call: Call): JSONObject {
        val user = call.user
        val plan = plans.firstOrNull { it.key == call.text("plan") } ?: throw Refusal(400, "没有这一档会员")
        val method = methods.firstOrNull { it.first == call.text("method") } ?: throw Refusal(400, "没有这种付款方式")
        val code = call.text("subsidy_code")
        val draw = if (code.isEmpty()) null else user.draws.firstOrNull { it.code == code && it.plan == plan.key && live(it) }
            ?: throw Refusal(400, "补贴码不对或已失效")
        // A new order replaces the unpaid one; its subsidy is freed again.
        user.pending?.let { old -> listOfNotNull(old.subsidy, old.bonus).forEach { it.orderId = null; it.orderStatus = null } }
        val standard = draw?.takeIf { it.kind == "standard" }
        val bonus = draw?.takeIf { it.kind == "community" }
        val order = Order(++seq, plan.key, (plan.price - (draw?.amount ?: 0)).coerceAtLeast(0), method.first, now(), standard, bonus)
        draw?.let { it.orderId = order.id; it.orderStatus = "unpaid" }
        // Billing is a stand-in: nothing ever marks the order paid, so it stays pending.
        user.pending = order
        return JSONObject()
    }

    private fun live(d: Draw) = d.releasedAt == null

    private fun subsidyStatus(user: User): JSONObject {
        val now = System.currentTimeMillis()
        // An unused draw is released after a day.
        user.draws.filter { live(it) && it.orderId == null && now - it.drawnAt > 86_400_000L }.forEach { it.releasedAt = now }
        val map = JSONObject()
        plans.forEach { p ->
            val mine = user.draws.filter { it.plan == p.key }
            val active = mine.lastOrNull { it.kind == "standard" && live(it) }
            val bonus = mine.lastOrNull { it.kind == "community" }
            map.put(p.key, JSONObject().put("plan", p.key).put("planLabel", p.label).put("price", p.price)
                .put("canDraw", active == null).put("active", active?.let(::drawJson))
                .put("lastReleased", mine.lastOrNull { it.kind == "standard" && !live(it) }?.let(::drawJson))
                .put("canDrawBonus", user.community && bonus == null).put("bonusUsed", bonus != null)
                .put("bonusActive", bonus?.takeIf(::live)?.let(::drawJson)))
        }
        return JSONObject().put("plans", map)
    }

    private fun subsidyDraw(call: Call): JSONObject {
        val user = call.user
        val plan = plans.firstOrNull { it.key == call.text("plan") } ?: throw Refusal(400, "没有这一档会员")
        val kind = call.text("kind").ifEmpty { "standard" }
        val mine = user.draws.filter { it.plan == plan.key }
        when (kind) {
            "standard" -> if (mine.any { it.kind == kind && live(it) }) throw Refusal(409, "这一档的补贴已经抽过了")
            "community" -> {
                if (!user.community) throw Refusal(403, "绑定 QQ 并加入用户群后才能抽社区补贴")
                if (mine.any { it.kind == kind }) throw Refusal(409, "社区补贴每档只能抽一次")
            }
            else -> throw Refusal(400, "补贴类型不对")
        }
        val draw = Draw(++seq, plan.key, kind, 1 + random.nextInt(maxOf(1, plan.price / 4)), "SB" + hex(4).uppercase(), now())
        user.draws += draw
        return JSONObject().put("draw", drawJson(draw))
    }

    private fun drawJson(d: Draw) = JSONObject().put("drawId", d.id).put("plan", d.plan)
        .put("planLabel", plans.first { it.key == d.plan }.label).put("kind", d.kind).put("amount", d.amount)
        .put("subsidyCode", d.code).put("status", if (live(d)) "active" else "released").put("drawnAt", d.drawnAt)
        .put("releasedAt", d.releasedAt ?: JSONObject.NULL).put("orderId", d.orderId ?: JSONObject.NULL)
        .put("orderStatus", d.orderStatus ?: JSONObject.NULL)

    private fun eventSync(call: Call): JSONObject {
        val user = call.user
        val since = call.body.optLong("since")
        val changes = call.body.optJSONArray("changes") ?: JSONArray()
        val acked = JSONArray()
        for (i in 0 until changes.length()) {
            val change = changes.optJSONObject(i) ?: continue
            received += JSONObject(change.toString())
            val id = change.optString("id")
            if (!id.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))) continue
            val held = user.events[id]
            val incoming = JSONObject(change.toString()).apply { remove("op") }
            if (change.optString("op") == "delete") {
                incoming.put("deletedAt", change.optLong("deletedAt"))
                val merged = JSONObject((held?.body ?: JSONObject().put("id", id)).toString()).put("deletedAt", incoming.optLong("deletedAt"))
                if (held?.body?.optLong("deletedAt") != merged.optLong("deletedAt")) user.events[id] = Stored(merged, tick())
            } else {
                // Cover photos are kept for members only.
                if (!user.member) { incoming.remove("photo"); incoming.remove("coverMediaId") }
                // The same change sent again (or an older one) is acknowledged without a new version.
                if (held == null || held.body.optLong("updatedAt") < incoming.optLong("updatedAt")) user.events[id] = Stored(incoming, tick())
            }
            acked.put(id)
        }
        val serverTime = tick()
        val events = JSONArray(user.events.values.filter { it.changedAt > since }.map { it.body })
        return JSONObject().put("acked", acked).put("events", events).put("serverTime", serverTime)
    }

    private fun ownSession(call: Call): Session =
        sessions.values.firstOrNull { it.id == call.body.optLong("session_id") && it.userId == call.session.userId }
            ?: throw Refusal(404, "这台设备不在了")

    private fun userNamed(name: String) = users.values.firstOrNull { it.name.equals(name, true) }

    private fun validName(name: String): String {
        if (name.length !in 2..16 || name.any { it.isWhitespace() }) throw Refusal(400, "名字要 2 到 16 个字，不能有空格")
        return name
    }

    private fun setPassword(user: User, password: String) {
        if (password.length < 6) throw Refusal(400, "密码至少 6 位")
        user.salt = ByteArray(16).also(random::nextBytes)
        user.hash = hash(password, user.salt)
    }

    private fun matches(user: User, password: String) = user.hash == hash(password, user.salt)

    private fun hash(password: String, salt: ByteArray): String =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
            .joinToString("") { "%02x".format(it) }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("uid", u.id.toString()).put("username", u.name)
        .put("avatar", u.avatar ?: JSONObject.NULL).put("createdAt", u.createdAt).put("member", u.member)
        .put("gender", u.gender).put("regionPrivacy", u.region).put("email", u.email).put("isAdmin", u.id in admins).put("official", u.id in officials)

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun now() = System.currentTimeMillis()

    // Server change times: the wall clock, but never twice the same value.
    private fun tick(): Long = maxOf(now(), clock + 1).also { clock = it }

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }
}
