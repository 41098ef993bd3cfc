// Stand-in for the messages and chat actions of the app's own server (AccountApi at
// <server>/server.example/daymark-api/index.php?action=...): conversations, message pages, text /
// post / moment / image messages, recall within the window (5 minutes for members, 1 otherwise),
// reactions, read marks, search, per-thread settings, clearing a thread for both sides, background
// shares (share, accept or decline, take back, use), system notices and interactions (likes,
// comments and replies on one's posts, told by CircleStandIn) with their read marks, and the chat
// part of the long-polled sync (messages and counters; the posts part stays CircleStandIn's). It is
// not the real service: the state lives in memory for one run. Users and sessions belong to
// AccountStandIn; chat images are uploaded through the circle's upload_image and served there.
package daymark.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class ChatStandIn(private val account: AccountStandIn, private val circle: CircleStandIn, private val base: () -> String) {
    private class Refusal(val status: Int, message: String) : Exception(message)

    private class Message(val id: Long, val from: Long, val to: Long, val body: String, var createdAt: Long) {
        var post: JSONObject? = null
        var image: String? = null
        var images = listOf<String>()
        var moment: JSONObject? = null
        var shareId = 0L
        var recalled = false
        var readAt = 0L
        val reactions = linkedMapOf<String, LinkedHashSet<Long>>()
        fun peerOf(me: Long) = if (from == me) to else from
    }

    private class Share(val id: Long, val messageId: Long, val from: Long, val to: Long, val imageName: String, val createdAt: Long) {
        var status = "pending"
        var updatedAt = createdAt
    }

    /** One user's settings of one thread. */
    private class Prefs {
        var muted = false
        var pinned = false
        var bgKind = "paper"
        var bgValue = "0"
        var immersive = false
        var clearedBefore = 0L
    }

    private class Notice(val id: Long, val title: String, val body: String, val createdAt: Long)

    private class Interaction(
        val id: Long, val to: Long, val actor: Long, val kind: String, val postId: Long, val postTitle: String,
        val comment: String?, val createdAt: Long, val thumb: String?,
    ) {
        var read = false
    }

    private val actions = setOf(
        "conversations", "messages", "send_message", "recall_message", "message_react", "read_chat", "search_messages",
        "thread_prefs", "set_thread_prefs", "clear_thread", "share_bg", "respond_bg", "cancel_bg", "use_bg", "sync",
        "notices", "notices_read", "interactions", "interactions_read",
    )

    private val lock = Object()
    private val messages = linkedMapOf<Long, Message>()
    private val shares = linkedMapOf<Long, Share>()
    private val prefs = hashMapOf<Pair<Long, Long>, Prefs>()
    private val notices = mutableListOf<Notice>()
    private val noticesReadUpTo = hashMapOf<Long, Long>()
    private val interactions = mutableListOf<Interaction>()
    // One sequence for every id here, so a first sync's cursor is never 0.
    private var seq = 1_000L
    private var readChanges = 0L

    init {
        circle.onInteraction = { to, actor, kind, postId, title, comment ->
            // The post's first image is its thumb; read before this lock is taken (the circle holds its own here).
            val thumb = circle.postFor(postId, to)?.optJSONArray("images")?.optString(0)?.ifEmpty { null }
            if (to != actor) synchronized(lock) {
                interactions += Interaction(++seq, to, actor, kind, postId, title, comment, now(), thumb)
                lock.notifyAll()
            }
        }
    }

    /** A system notice to every user, as the operators would publish it. */
    fun publishNotice(title: String, body: String) = synchronized(lock) {
        notices += Notice(++seq, title, body, now())
        lock.notifyAll()
    }

    /** The tests' hook: message [id] is moved [ms] into the past, as if sent that long ago (the recall window). */
    fun backdate(id: Long, ms: Long) = synchronized(lock) { messages[id]?.let { it.createdAt -= ms } }

    fun owns(ex: HttpExchange): Boolean = query(ex)["action"] in actions

    fun handle(ex: HttpExchange) {
        val q = query(ex)
        val raw = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = if (type.startsWith("application/json")) JSONObject(String(raw, Charsets.UTF_8)) else JSONObject()
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().trim().removePrefix("Bearer").trim()
        val name = q["action"].orEmpty()
        val envelope = try {
            val me = account.userIdOf(token) ?: throw Refusal(401, "登录已过期，请重新登录")
            // The circle is asked outside this lock (it tells interactions while holding its own).
            val postsPart = if (name == "sync") circle.syncPosts(me, q) else null
            val post = if (name == "send_message" && body.optLong("post_id") > 0) {
                circle.postFor(body.optLong("post_id"), me) ?: throw Refusal(404, "这条动态不在了")
            } else null
            val data = synchronized(lock) { action(name, me, q, body, post) }
            postsPart?.let { p -> p.keys().forEach { data.put(it, p.get(it)) } }
            JSONObject().put("ok", true).put("data", data)
        } catch (r: Refusal) {
            return reply(ex, r.status, JSONObject().put("ok", false).put("error", r.message).toString().toByteArray())
        }
        reply(ex, 200, envelope.toString().toByteArray())
    }

    private fun action(name: String, me: Long, q: Map<String, String>, body: JSONObject, post: JSONObject?): JSONObject = when (name) {
        "conversations" -> conversations(me)
        "messages" -> page(me, q["with"]?.toLongOrNull() ?: 0L, q["before"]?.toLongOrNull() ?: 0L)
        "send_message" -> send(me, body, post)
        "recall_message" -> ownMessage(me, body.optLong("id")).let { m ->
            val member = account.profileOf(me)?.optBoolean("member") == true
            val minutes = if (member) 5 else 1
            if (now() - m.createdAt > minutes * 60_000L) throw Refusal(400, "超过 $minutes 分钟，不能撤回了")
            m.recalled = true
            lock.notifyAll()
            JSONObject()
        }
        "message_react" -> visibleMessage(me, body.optLong("id")).let { m ->
            val emoji = body.optString("emoji").ifBlank { throw Refusal(400, "选一个表情") }
            val who = m.reactions.getOrPut(emoji) { linkedSetOf() }
            if (!who.remove(me)) who += me
            if (who.isEmpty()) m.reactions.remove(emoji)
            JSONObject().put("reactions", reactionsJson(m, me))
        }
        "read_chat" -> {
            val peer = body.optLong("peer_id")
            messages.values.filter { it.from == peer && it.to == me && it.readAt == 0L }.forEach { it.readAt = now() }
            readChanges = now()
            lock.notifyAll()
            JSONObject().put("unread", unread(me))
        }
        "search_messages" -> {
            val peer = q["with"]?.toLongOrNull() ?: 0L
            val text = q["q"].orEmpty().trim()
            if (text.isEmpty()) throw Refusal(400, "输入要找的字")
            JSONArray(thread(me, peer).filter { !it.recalled && it.body.contains(text, ignoreCase = true) }.reversed().map { messageJson(it, me) })
                .let { JSONObject().put("messages", it) }
        }
        "thread_prefs" -> (q["with"]?.toLongOrNull() ?: 0L).let { peer ->
            JSONObject().put("prefs", prefsJson(me, peer)).put("share", shareOf(me, peer)?.let(::shareJson) ?: JSONObject.NULL)
                .put("messageCount", thread(me, peer).size)
        }
        "set_thread_prefs" -> setPrefs(me, body)
        "clear_thread" -> body.optLong("with").let { peer ->
            messages.values.filter { it.from == peer && it.to == me }.forEach { if (it.readAt == 0L) it.readAt = now() }
            // Cleared for both sides, as the app's confirm says.
            val last = messages.values.filter { it.peerOf(me) == peer && (it.from == me || it.to == me) }.maxOfOrNull { it.createdAt } ?: 0L
            prefsOf(me, peer).clearedBefore = last
            prefsOf(peer, me).clearedBefore = last
            JSONObject().put("prefs", prefsJson(me, peer)).put("unread", unread(me))
        }
        "share_bg" -> shareBg(me, body)
        "respond_bg" -> share(body.optLong("id")).let { s ->
            if (s.to != me) throw Refusal(403, "这不是给你的背景")
            if (s.status != "pending") throw Refusal(400, "这张背景已经处理过了")
            s.status = if (body.optInt("accept") == 1) "accepted" else "declined"
            s.updatedAt = now()
            if (s.status == "accepted") use(me, s)
            lock.notifyAll()
            JSONObject().put("share", shareJson(s))
        }
        "cancel_bg" -> share(body.optLong("id")).let { s ->
            if (s.from != me) throw Refusal(403, "只能收回自己分享的背景")
            // The peer who uses it goes back to plain paper.
            prefsOf(s.to, s.from).takeIf { it.bgKind == "share" && it.bgValue == s.imageName }?.let { it.bgKind = "paper"; it.bgValue = "0" }
            s.status = "cancelled"
            s.updatedAt = now()
            lock.notifyAll()
            JSONObject().put("share", shareJson(s))
        }
        "use_bg" -> share(body.optLong("id")).let { s ->
            if (s.to != me || s.status != "accepted") throw Refusal(400, "这张背景用不了了")
            use(me, s)
            JSONObject().put("prefs", prefsJson(me, s.from)).put("share", shareJson(s))
        }
        "notices" -> JSONObject(noticeSummary(me).toString()).put("notices", JSONArray(notices.reversed().map { n ->
            JSONObject().put("id", n.id).put("title", n.title).put("body", n.body).put("createdAt", n.createdAt)
                .put("unread", n.id > (noticesReadUpTo[me] ?: 0L))
        }))
        "notices_read" -> {
            noticesReadUpTo[me] = notices.maxOfOrNull { it.id } ?: 0L
            JSONObject()
        }
        "interactions" -> JSONObject(interactionSummary(me).toString())
            .put("interactions", JSONArray(interactions.filter { it.to == me }.reversed().map(::interactionJson)))
        "interactions_read" -> {
            interactions.filter { it.to == me }.forEach { it.read = true }
            JSONObject()
        }
        "sync" -> sync(me, q)
        else -> throw Refusal(404, "没有这个操作")
    }

    private fun conversations(me: Long): JSONObject {
        val peers = messages.values.filter { it.from == me || it.to == me }.map { it.peerOf(me) }.distinct()
        val list = peers.mapNotNull { peer ->
            val last = messages.values.last { it.peerOf(me) == peer && (it.from == me || it.to == me) }
            val p = prefsOf(me, peer)
            userJson(peer)?.let { user ->
                JSONObject().put("user", user).put("last", messageJson(last, me)).put("unread", unreadFrom(me, peer))
                    .put("muted", p.muted).put("pinned", p.pinned).put("cleared", last.createdAt <= p.clearedBefore).put("lastId", last.id)
            }
        }.sortedByDescending { it.getLong("lastId") }
        return JSONObject().put("conversations", JSONArray(list)).put("unread", unread(me))
            .put("notice", noticeSummary(me)).put("interaction", interactionSummary(me))
    }

    private fun page(me: Long, peer: Long, before: Long): JSONObject {
        val user = userJson(peer) ?: throw Refusal(404, "这个用户不在了")
        val all = thread(me, peer).filter { before <= 0L || it.id < before }
        val shown = all.takeLast(PAGE)
        return JSONObject().put("user", user).put("messages", JSONArray(shown.map { messageJson(it, me) }))
            .put("nextBefore", if (all.size > shown.size) shown.first().id else 0L).put("unread", unread(me))
            .put("prefs", prefsJson(me, peer)).put("share", shareOf(me, peer)?.let(::shareJson) ?: JSONObject.NULL)
    }

    private fun send(me: Long, body: JSONObject, post: JSONObject?): JSONObject {
        val to = target(me, body)
        val text = body.optString("body").trim()
        if (text.length > 2000) throw Refusal(400, "一条最多 2000 字")
        val images = body.optJSONArray("images")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() } }.orEmpty()
        val image = body.optString("image").trim().ifEmpty { null }
        val moment = body.optString("moment").ifBlank { null }?.let { JSONObject(it) }
        if (text.isEmpty() && post == null && image == null && images.isEmpty() && moment == null) throw Refusal(400, "写点什么再发")
        val m = Message(++seq, me, to, text, now()).also {
            it.post = post
            it.image = image
            it.images = images
            it.moment = moment
        }
        messages[m.id] = m
        lock.notifyAll()
        return JSONObject().put("message", messageJson(m, me)).put("unread", unread(me))
    }

    private fun shareBg(me: Long, body: JSONObject): JSONObject {
        val to = target(me, body)
        if (account.profileOf(me)?.optBoolean("member") != true) throw Refusal(403, "分享背景是会员功能")
        val image = body.optString("image").trim().ifEmpty { throw Refusal(400, "先选一张背景图") }
        val m = Message(++seq, me, to, "", now())
        val s = Share(++seq, m.id, me, to, image, m.createdAt)
        m.shareId = s.id
        messages[m.id] = m
        shares[s.id] = s
        lock.notifyAll()
        return JSONObject().put("message", messageJson(m, me)).put("unread", unread(me))
    }

    private fun setPrefs(me: Long, body: JSONObject): JSONObject {
        val peer = body.optLong("with")
        val p = prefsOf(me, peer)
        val kind = body.optString("bg_kind").ifBlank { null }
        // The member paper and 柿柿如意 are for members.
        if (kind == "member" && account.profileOf(me)?.optBoolean("member") != true) throw Refusal(403, "会员纸张是会员专属")
        if (body.has("muted")) p.muted = body.optInt("muted") == 1
        if (body.has("pinned")) p.pinned = body.optInt("pinned") == 1
        if (body.has("immersive")) p.immersive = body.optInt("immersive") == 1
        if (kind != null) p.bgKind = kind
        if (body.has("bg_value")) p.bgValue = body.optString("bg_value")
        return JSONObject().put("prefs", prefsJson(me, peer))
    }

    private fun sync(me: Long, q: Map<String, String>): JSONObject {
        val after = q["msg_after"]?.toLongOrNull() ?: 0L
        val readAfter = q["read_after"]?.toLongOrNull() ?: 0L
        val interactionAfter = q["interaction_after"]?.toLongOrNull()
        // A first sync (cursor 0) answers at once.
        val wait = if (after <= 0L) 0L else (q["wait"]?.toLongOrNull() ?: 0L).coerceIn(0L, 25_000L)
        val until = now() + wait
        // A first sync only learns where things stand; later ones wait for news.
        fun fresh() = if (after <= 0L) emptyList() else messages.values.filter { it.id > after && (it.from == me || it.to == me) }
        fun newInteractions() = if (interactionAfter == null || interactionAfter <= 0L) emptyList()
            else interactions.filter { it.to == me && it.id > interactionAfter }
        while (fresh().isEmpty() && newInteractions().isEmpty() && readChanges <= readAfter) {
            val left = until - now()
            if (left <= 0L) break
            lock.wait(left)
        }
        val out = JSONObject().put("messages", JSONArray(fresh().take(50).map { messageJson(it, me) }))
            .put("nextMsgId", fresh().take(50).lastOrNull()?.id ?: maxOf(after, seq))
            .put("nextReadAt", maxOf(readAfter, readChanges)).put("unread", unread(me))
            .put("notice", noticeSummary(me)).put("interaction", interactionSummary(me))
        if (interactionAfter != null) {
            out.put("interactions", JSONArray(newInteractions().map(::interactionJson)))
                .put("nextInteractionId", newInteractions().lastOrNull()?.id ?: maxOf(interactionAfter, seq))
        }
        return out
    }

    // Messages between [me] and [peer] that [me] has not cleared (clearedBefore is a time), oldest first.
    private fun thread(me: Long, peer: Long): List<Message> {
        val cleared = prefsOf(me, peer).clearedBefore
        return messages.values.filter { ((it.from == me && it.to == peer) || (it.from == peer && it.to == me)) && it.createdAt > cleared }
    }

    private fun target(me: Long, body: JSONObject): Long {
        val to = body.optLong("to")
        if (to == me) throw Refusal(400, "不能给自己发私信")
        account.profileOf(to) ?: throw Refusal(404, "这个用户不在了")
        if (account.hasBlocked(to, me)) throw Refusal(403, "对方不接收你的私信")
        return to
    }

    private fun use(me: Long, s: Share) = prefsOf(me, s.from).let {
        it.bgKind = "share"
        it.bgValue = s.imageName
    }

    private fun ownMessage(me: Long, id: Long) = visibleMessage(me, id).also { if (it.from != me) throw Refusal(403, "只能撤回自己的消息") }

    private fun visibleMessage(me: Long, id: Long) = messages[id]?.takeIf { it.from == me || it.to == me } ?: throw Refusal(404, "这条消息不在了")

    private fun share(id: Long) = shares[id] ?: throw Refusal(404, "这次分享不在了")

    // The latest background share of the thread, either way.
    private fun shareOf(me: Long, peer: Long) = shares.values.lastOrNull { (it.from == me && it.to == peer) || (it.from == peer && it.to == me) }

    private fun prefsOf(me: Long, peer: Long) = prefs.getOrPut(me to peer) { Prefs() }

    private fun unreadFrom(me: Long, peer: Long) = thread(me, peer).count { it.from == peer && it.readAt == 0L }

    private fun unread(me: Long) = messages.values.filter { it.to == me && it.readAt == 0L }.count { it.createdAt > prefsOf(me, it.from).clearedBefore }

    private fun noticeSummary(me: Long): JSONObject {
        val last = notices.lastOrNull()
        return JSONObject().put("unread", notices.count { it.id > (noticesReadUpTo[me] ?: 0L) }).put("total", notices.size)
            .put("lastId", last?.id ?: 0L).put("lastTitle", last?.title.orEmpty()).put("lastAt", last?.createdAt ?: 0L)
    }

    private fun interactionSummary(me: Long): JSONObject {
        val mine = interactions.filter { it.to == me }
        val last = mine.lastOrNull()
        val text = last?.let { i ->
            val who = userJson(i.actor)?.optString("username").orEmpty()
            when (i.kind) {
                "like" -> "$who 赞了你的动态"
                "reply" -> "$who 回复了你：${i.comment.orEmpty()}"
                else -> "$who 评论了你：${i.comment.orEmpty()}"
            }
        }.orEmpty()
        return JSONObject().put("unread", mine.count { !it.read }).put("total", mine.size).put("lastText", text).put("lastAt", last?.createdAt ?: 0L)
    }

    private fun interactionJson(i: Interaction) = JSONObject().put("id", i.id).put("kind", i.kind).put("createdAt", i.createdAt)
        .put("unread", !i.read).put("actor", userJson(i.actor) ?: JSONObject().put("id", i.actor).put("username", "已注销"))
        .put("postId", i.postId).put("postTitle", i.postTitle).put("postThumb", i.thumb ?: JSONObject.NULL).put("commentBody", i.comment ?: JSONObject.NULL)

    private fun messageJson(m: Message, me: Long): JSONObject = JSONObject()
        .put("id", m.id).put("fromId", m.from).put("toId", m.to).put("createdAt", m.createdAt).put("read", m.readAt > 0L)
        .put("recalled", m.recalled).put("body", if (m.recalled) "" else m.body)
        .apply {
            if (!m.recalled) {
                m.post?.let { put("postId", it.optLong("id")).put("post", it) }
                m.image?.let { put("image", imageUrl(it)) }
                if (m.images.isNotEmpty()) put("images", JSONArray(m.images.map(::imageUrl)))
                m.moment?.let { put("moment", it) }
            }
            shares[m.shareId]?.let { put("bgShare", shareJson(it)) }
            put("reactions", reactionsJson(m, me))
        }

    private fun reactionsJson(m: Message, me: Long) = JSONArray(m.reactions.map { (emoji, who) ->
        JSONObject().put("emoji", emoji).put("count", who.size).put("mine", me in who)
    })

    private fun shareJson(s: Share) = JSONObject().put("id", s.id).put("messageId", s.messageId).put("fromId", s.from).put("toId", s.to)
        .put("status", s.status).put("imageName", s.imageName).put("image", imageUrl(s.imageName))
        .put("createdAt", s.createdAt).put("updatedAt", s.updatedAt)

    private fun prefsJson(me: Long, peer: Long) = prefsOf(me, peer).let { p ->
        JSONObject().put("muted", p.muted).put("pinned", p.pinned).put("bgKind", p.bgKind).put("bgValue", p.bgValue)
            .put("bgUrl", if (p.bgKind == "share" || p.bgKind == "custom") imageUrl(p.bgValue) else "")
            .put("immersive", p.immersive).put("clearedBefore", p.clearedBefore)
    }

    private fun userJson(id: Long): JSONObject? = account.profileOf(id)?.apply {
        remove("qq")
        remove("community")
        remove("email")
    }

    // Chat images are uploaded through the circle's upload_image and served where it keeps them.
    private fun imageUrl(name: String) = if (name.startsWith("http")) name else "${base()}/server.example/daymark-api/post-img/$name"

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun now() = System.currentTimeMillis()

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private companion object {
        const val PAGE = 20
    }
}
