// Stand-in for the circle actions of the app's own server (AccountApi at
// <server>/server.example/daymark-api/index.php?action=...): posts with images, blocks or HTML,
// likes, follows, profiles, following/followers pages, comments with replies, likes and reactions,
// views, admin flags and a long-polled post_live. It is not the real service: the state lives in
// memory for one run. Users, sessions, blocks and reports belong to AccountStandIn; uploaded post
// images are kept here and served at .../daymark-api/post-img/<name>.
package daymark.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class CircleStandIn(private val account: AccountStandIn, private val points: PointsStandIn, private val base: () -> String) {
    private class Refusal(val status: Int, message: String) : Exception(message)

    private class Post(val id: Long, val authorId: Long, val createdAt: Long) {
        var title = ""
        var body = ""
        var tags = listOf<String>()
        var images = listOf<String>()
        var event: JSONObject? = null
        var blocks: JSONArray? = null
        var report: JSONObject? = null
        var editedAt = 0L
        var views = 0
        var pinned = false
        var featured = false
        var hot = false
        val likes = linkedSetOf<Long>()
        // Bumped on every change a reader of the post would see; post_live waits on it.
        var rev = 1L
    }

    private class Comment(val id: Long, val postId: Long, val authorId: Long, var body: String, val parentId: Long?, val createdAt: Long) {
        var edited = false
        val likes = linkedSetOf<Long>()
        val reactions = linkedMapOf<String, LinkedHashSet<Long>>()
    }

    /** One follow: [seq] orders the following/followers pages and is their cursor. */
    private class Follow(val seq: Long, val from: Long, val to: Long)

    private val actions = setOf(
        "feed", "post", "edit_post", "delete_post", "upload_image", "preview_html", "like", "follow", "profile",
        "following", "followers", "recent_contacts", "comments", "comment", "comment_edit", "comment_delete",
        "comment_like", "comment_react", "post_view", "post_live", "post_flag", "sync",
    )

    private val lock = Object()
    private val random = SecureRandom()
    private val posts = linkedMapOf<Long, Post>()
    private val comments = linkedMapOf<Long, Comment>()
    private val follows = mutableListOf<Follow>()
    private val images = hashMapOf<String, ByteArray>()
    private var seq = 500L

    /** The next this many image uploads fail (a flaky upload, for the retry path). */
    @Volatile var failUploads = 0

    /** How many times a post's view was reported. */
    fun viewsOf(postId: Long): Int = synchronized(lock) { posts[postId]?.views ?: 0 }

    /** Changes a post's body from outside the app (another reader), waking post_live waiters. */
    fun editFromOutside(postId: Long, body: String) = synchronized(lock) {
        posts.getValue(postId).let { it.body = body; it.editedAt = now(); it.rev++ }
        lock.notifyAll()
    }

    /** Told of each like, comment and reply (post or comment author, actor, kind, post id, post title, text); ChatStandIn keeps them as interactions. */
    var onInteraction: (Long, Long, String, Long, String, String?) -> Unit = { _, _, _, _, _, _ -> }

    /** The posts part of a sync for [viewer] (ChatStandIn answers the sync and adds it). */
    fun syncPosts(viewer: Long, q: Map<String, String>): JSONObject = synchronized(lock) { action("sync", Call(viewer, q, JSONObject(), ByteArray(0), "")) }

    /** A post as [viewer] sees it, for a message that shares it; null when it is gone. */
    fun postFor(id: Long, viewer: Long): JSONObject? = synchronized(lock) { posts[id]?.let { postJson(it, viewer) } }

    fun owns(ex: HttpExchange): Boolean = ex.requestURI.path.contains("/post-img/") || query(ex)["action"] in actions

    fun handle(ex: HttpExchange) {
        if (ex.requestURI.path.contains("/post-img/")) {
            val bytes = synchronized(lock) { images[ex.requestURI.path.substringAfterLast('/')] }
            return reply(ex, if (bytes == null) 404 else 200, bytes ?: ByteArray(0), "image/jpeg")
        }
        val q = query(ex)
        val raw = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = if (type.startsWith("application/json")) JSONObject(String(raw, Charsets.UTF_8)) else JSONObject()
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().trim().removePrefix("Bearer").trim()
        val viewer = if (token.isEmpty()) null else account.userIdOf(token)
        val envelope = try {
            if (token.isNotEmpty() && viewer == null) throw Refusal(401, "登录已过期，请重新登录")
            val data = synchronized(lock) { action(q["action"].orEmpty(), Call(viewer, q, body, raw, type)) }
            JSONObject().put("ok", true).put("data", data)
        } catch (r: Refusal) {
            return reply(ex, r.status, JSONObject().put("ok", false).put("error", r.message).toString().toByteArray(), "application/json")
        }
        reply(ex, 200, envelope.toString().toByteArray(), "application/json")
    }

    private class Call(val viewer: Long?, val q: Map<String, String>, val body: JSONObject, val raw: ByteArray, val type: String) {
        val me: Long get() = viewer ?: throw Refusal(401, "先登录账号")
    }

    private fun action(name: String, call: Call): JSONObject = when (name) {
        "feed" -> feed(call)
        "post" -> write(Post(++seq, call.me, now()), call).let { p ->
            posts[p.id] = p
            JSONObject().put("post", postJson(p, call.viewer)).also { out -> p.report?.let { out.put("htmlReport", it) } }
        }
        "edit_post" -> ownPost(call, call.body.optLong("post_id")).let { p ->
            write(p, call)
            p.editedAt = now()
            changed(p)
            JSONObject().put("post", postJson(p, call.viewer)).also { out -> p.report?.let { out.put("htmlReport", it) } }
        }
        "delete_post" -> ownPost(call, call.body.optLong("post_id")).let { p ->
            posts.remove(p.id)
            comments.values.removeIf { it.postId == p.id }
            changed(p)
            JSONObject().put("momentCount", posts.values.count { it.authorId == call.me })
        }
        "upload_image" -> upload(call)
        "preview_html" -> {
            call.me
            val (blocks, report) = fromHtml(call.body.optString("html"))
            JSONObject().put("blocks", blocks).put("htmlReport", report)
        }
        "like" -> post(call.body.optLong("post_id")).let { p ->
            if (!p.likes.remove(call.me)) {
                p.likes += call.me
                points.taskDone(call.me, "like_post")
                onInteraction(p.authorId, call.me, "like", p.id, p.title.ifEmpty { p.body }, null)
            }
            changed(p)
            JSONObject().put("liked", call.me in p.likes).put("likeCount", p.likes.size)
        }
        "follow" -> follow(call)
        "profile" -> profile(call)
        "following", "followers" -> relations(call, name == "following")
        "recent_contacts" -> call.me.let { me ->
            JSONObject().put("users", JSONArray(follows.filter { it.from == me }.asReversed().take(8).mapNotNull { userJson(it.to, me) }))
        }
        "comments" -> post(call.q["post_id"]?.toLongOrNull() ?: 0L).let { p -> JSONObject().put("comments", commentsOf(p, call.viewer)) }
        "comment" -> comment(call)
        "comment_edit" -> ownComment(call).let { c ->
            c.body = text(call.body.optString("body"))
            c.edited = true
            changed(post(c.postId))
            JSONObject().put("comment", commentJson(c, call.viewer))
        }
        "comment_delete" -> ownComment(call).let { c ->
            val gone = comments.values.filter { it.id == c.id || it.parentId == c.id }
            gone.forEach { comments.remove(it.id) }
            val p = post(c.postId)
            changed(p)
            JSONObject().put("deleted", gone.size).put("commentCount", comments.values.count { it.postId == p.id })
        }
        "comment_like" -> commentById(call.body.optLong("comment_id")).let { c ->
            if (!c.likes.remove(call.me)) c.likes += call.me
            changed(post(c.postId))
            JSONObject().put("liked", call.me in c.likes).put("likeCount", c.likes.size)
        }
        "comment_react" -> commentById(call.body.optLong("comment_id")).let { c ->
            val emoji = call.body.optString("emoji").ifBlank { throw Refusal(400, "选一个表情") }
            val who = c.reactions.getOrPut(emoji) { linkedSetOf() }
            if (!who.remove(call.me)) who += call.me
            if (who.isEmpty()) c.reactions.remove(emoji)
            changed(post(c.postId))
            JSONObject().put("reactions", reactionsJson(c, call.viewer))
        }
        "post_view" -> post(call.body.optLong("post_id")).let { p ->
            call.me
            p.views++
            changed(p)
            JSONObject()
        }
        "post_live" -> live(call)
        // The posts part of the incremental sync; messages and counters are the chat part's.
        "sync" -> {
            call.me
            val after = call.q["post_after"]?.toLongOrNull() ?: 0L
            val newest = posts.keys.maxOrNull() ?: 0L
            // A first sync (cursor 0) only learns where the feed stands; the feed page shows the rest.
            val fresh = if (after <= 0L || call.q["no_posts"] == "1") emptyList() else posts.values.filter { it.id > after }.takeLast(20)
            JSONObject().put("posts", JSONArray(fresh.map { postJson(it, call.viewer) })).put("nextPostId", maxOf(after, newest))
        }
        "post_flag" -> {
            if (call.me !in account.admins) throw Refusal(403, "只有管理员能这样做")
            val p = post(call.body.optLong("post_id"))
            when (call.body.optString("flag")) {
                "pin" -> p.pinned = !p.pinned
                "feature" -> p.featured = !p.featured
                "hot" -> p.hot = !p.hot
                else -> throw Refusal(400, "没有这个标记")
            }
            changed(p)
            JSONObject().put("post", postJson(p, call.viewer))
        }
        else -> throw Refusal(404, "没有这个接口")
    }

    private fun feed(call: Call): JSONObject {
        val scope = call.q["scope"].orEmpty()
        val before = call.q["before"]?.toLongOrNull() ?: 0L
        val limit = call.q["limit"]?.toIntOrNull() ?: 20
        val pool = when (scope) {
            "following" -> {
                val me = call.me
                val mine = follows.filter { it.from == me }.map { it.to }.toSet()
                posts.values.filter { it.authorId in mine }
            }
            else -> posts.values.toList()
        }.sortedByDescending { it.id }.filter { before <= 0L || it.id < before }
        val page = pool.take(limit)
        val next = if (pool.size > limit) page.last().id else 0L
        return JSONObject().put("posts", JSONArray(page.map { postJson(it, call.viewer) })).put("nextBefore", next)
    }

    /** Fills a new or edited post from the request; html, when given, becomes the blocks. */
    private fun write(p: Post, call: Call): Post {
        val b = call.body
        val names = strings(b.optJSONArray("images"))
        names.forEach { if (it !in images) throw Refusal(400, "图片还没传完，稍等一下") }
        val html = b.optString("html")
        val (blocks, report) = if (html.isNotBlank()) fromHtml(html) else Pair(b.optJSONArray("blocks"), null)
        if (report?.has("rejected") == true) throw Refusal(400, report.getString("rejected"))
        val title = b.optString("title").trim()
        val text = b.optString("body").trim()
        if (title.isEmpty() && text.isEmpty() && (blocks == null || blocks.length() == 0) && names.isEmpty()) throw Refusal(400, "写点什么再发")
        p.title = title
        p.body = text
        p.tags = strings(b.optJSONArray("tags")).map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() }.distinct().take(5)
        p.images = names.map { imageUrl(it) }
        p.event = b.optJSONObject("event")
        p.blocks = blocks
        p.report = report
        return p
    }

    /** A tiny HTML reader: h1, p, blockquote and hr become blocks; scripts are rejected; other tags are dropped. */
    private fun fromHtml(html: String): Pair<JSONArray, JSONObject> {
        val report = JSONObject()
        if (Regex("<script", RegexOption.IGNORE_CASE).containsMatchIn(html)) return JSONArray() to report.put("rejected", "不能带脚本")
        val blocks = JSONArray()
        val kept = linkedSetOf<String>()
        val dropped = linkedSetOf<String>()
        Regex("<(h1|p|blockquote|hr)\\b[^>]*>(.*?)(</\\1>|$)|<hr\\s*/?>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).findAll(html).forEach { m ->
            val tag = m.groupValues[1].lowercase().ifEmpty { "hr" }
            kept += tag
            val inner = m.groupValues[2]
            Regex("<([a-zA-Z0-9]+)").findAll(inner).forEach { dropped += it.groupValues[1].lowercase() }
            val text = inner.replace(Regex("<[^>]*>"), "").trim()
            when (tag) {
                "hr" -> blocks.put(JSONObject().put("type", "hr"))
                "h1" -> blocks.put(JSONObject().put("type", "h1").put("text", text))
                "blockquote" -> blocks.put(JSONObject().put("type", "q").put("text", text))
                else -> if (text.isNotEmpty()) blocks.put(JSONObject().put("type", "p").put("text", text))
            }
        }
        return blocks to report.put("kept", JSONArray(kept.toList())).put("dropped", JSONArray(dropped.toList())).put("images", 0)
    }

    private fun upload(call: Call): JSONObject {
        call.me
        if (failUploads > 0) {
            failUploads--
            throw Refusal(503, "图片没存上，再试一次")
        }
        val boundary = call.type.substringAfter("boundary=", "").ifEmpty { throw Refusal(400, "没收到图片") }
        val text = String(call.raw, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { "name=\"image\"" in it.substringBefore("\r\n\r\n") }
        val bytes = part?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")?.toByteArray(Charsets.ISO_8859_1)
        if (bytes == null || bytes.isEmpty()) throw Refusal(400, "没收到图片")
        val name = String.format("%1\$ty%1\$tm%1\$td", System.currentTimeMillis()) + "-" + hex(6) + ".jpg"
        images[name] = bytes
        return JSONObject().put("name", name).put("url", imageUrl(name))
    }

    private fun follow(call: Call): JSONObject {
        val target = call.body.optLong("user_id")
        if (target == call.me) throw Refusal(400, "不能关注自己")
        account.profileOf(target) ?: throw Refusal(404, "这个用户不在了")
        follows.removeIf { it.from == call.me && it.to == target }
        if (call.body.optBoolean("follow")) follows += Follow(++seq, call.me, target)
        if (call.body.optBoolean("follow") && target in account.officials) points.taskDone(call.me, "follow_official")
        return JSONObject().put("following", follows.any { it.from == call.me && it.to == target }).put("locked", false)
            .put("followerCount", follows.count { it.to == target }).put("followingCount", follows.count { it.from == call.me })
    }

    private fun profile(call: Call): JSONObject {
        val id = call.q["id"]?.toLongOrNull() ?: 0L
        val user = userJson(id, call.viewer) ?: throw Refusal(404, "这个用户不在了")
        val before = call.q["before"]?.toLongOrNull() ?: 0L
        val limit = call.q["limit"]?.toIntOrNull() ?: 20
        val pool = posts.values.filter { it.authorId == id && (before <= 0L || it.id < before) }.sortedByDescending { it.id }
        val page = pool.take(limit)
        return JSONObject().put("user", user).put("posts", JSONArray(page.map { postJson(it, call.viewer) }))
            .put("nextBefore", if (pool.size > limit) page.last().id else 0L)
    }

    private fun relations(call: Call, following: Boolean): JSONObject {
        val before = call.q["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        val limit = call.q["limit"]?.toIntOrNull() ?: 30
        val me = call.me
        val pool = follows.filter { (if (following) it.from else it.to) == me && it.seq < before }.sortedByDescending { it.seq }
        val page = pool.take(limit)
        val users = page.mapNotNull { userJson(if (following) it.to else it.from, call.viewer) }
        return JSONObject().put("users", JSONArray(users)).put("nextBefore", if (pool.size > limit) page.last().seq.toString() else "")
    }

    private fun comment(call: Call): JSONObject {
        val p = post(call.body.optLong("post_id"))
        val parent = if (call.body.has("parent_id")) commentById(call.body.optLong("parent_id")) else null
        if (parent != null && parent.postId != p.id) throw Refusal(400, "回复的评论不在这条动态下")
        // A reply always hangs under the root of its thread.
        val c = Comment(++seq, p.id, call.me, text(call.body.optString("body")), parent?.let { it.parentId ?: it.id }, now())
        comments[c.id] = c
        points.taskDone(c.authorId, "comment_post")
        onInteraction(p.authorId, c.authorId, "comment", p.id, p.title.ifEmpty { p.body }, c.body)
        if (parent != null && parent.authorId != p.authorId) onInteraction(parent.authorId, c.authorId, "reply", p.id, p.title.ifEmpty { p.body }, c.body)
        changed(p)
        return JSONObject().put("comment", commentJson(c, call.viewer))
    }

    private fun live(call: Call): JSONObject {
        val p = post(call.q["post_id"]?.toLongOrNull() ?: 0L)
        val since = call.q["rev"].orEmpty()
        val wait = (call.q["wait"]?.toLongOrNull() ?: 0L).coerceIn(0L, 25_000L)
        val until = System.currentTimeMillis() + wait
        // Waits (releasing the lock) until the post changes or the wait is over, then answers.
        while (since == p.rev.toString() && posts.containsKey(p.id)) {
            val left = until - System.currentTimeMillis()
            if (left <= 0L) break
            lock.wait(left)
        }
        val changed = since != p.rev.toString()
        val out = JSONObject().put("rev", p.rev.toString()).put("changed", changed)
        if (changed && posts.containsKey(p.id)) out.put("post", postJson(p, call.viewer)).put("comments", commentsOf(p, call.viewer))
        return out
    }

    private fun changed(p: Post) {
        p.rev++
        lock.notifyAll()
    }

    private fun post(id: Long) = posts[id] ?: throw Refusal(404, "这条动态不在了")

    private fun ownPost(call: Call, id: Long) = post(id).also { if (it.authorId != call.me) throw Refusal(403, "只能改自己的动态") }

    private fun commentById(id: Long) = comments[id] ?: throw Refusal(404, "这条评论不在了")

    private fun ownComment(call: Call) = commentById(call.body.optLong("comment_id")).also {
        if (it.authorId != call.me) throw Refusal(403, "只能改自己的评论")
    }

    private fun text(body: String) = body.trim().also {
        if (it.isEmpty()) throw Refusal(400, "写点什么再发")
        if (it.length > 500) throw Refusal(400, "评论最多 500 字")
    }

    /** A user as [viewer] sees them: the account's fields plus follow state and counts. */
    private fun userJson(id: Long, viewer: Long?): JSONObject? = account.profileOf(id)?.apply {
        remove("qq")
        remove("community")
        remove("email")
        val following = viewer != null && follows.any { it.from == viewer && it.to == id }
        put("following", following)
        put("mutual", following && follows.any { it.from == id && it.to == viewer })
        put("momentCount", posts.values.count { it.authorId == id })
        put("followingCount", follows.count { it.from == id })
        put("followerCount", follows.count { it.to == id })
    }

    private fun postJson(p: Post, viewer: Long?): JSONObject = JSONObject()
        .put("id", p.id).put("title", p.title).put("body", p.body)
        .put("author", userJson(p.authorId, viewer) ?: JSONObject().put("id", p.authorId).put("username", "已注销"))
        .put("event", p.event ?: JSONObject.NULL).put("tags", JSONArray(p.tags)).put("images", JSONArray(p.images))
        .put("region", "").put("liked", viewer != null && viewer in p.likes).put("likeCount", p.likes.size)
        .put("commentCount", comments.values.count { it.postId == p.id }).put("createdAt", p.createdAt)
        .put("editedAt", p.editedAt).put("views", p.views).put("pinned", p.pinned).put("featured", p.featured).put("hot", p.hot)
        .put("blocks", p.blocks ?: JSONArray())
        .put("blockImages", JSONArray(p.images.map { JSONObject().put("name", it.substringAfterLast('/')).put("url", it) }))

    private fun commentsOf(p: Post, viewer: Long?) = JSONArray(comments.values.filter { it.postId == p.id }.map { commentJson(it, viewer) })

    private fun commentJson(c: Comment, viewer: Long?) = JSONObject()
        .put("id", c.id).put("body", c.body)
        .put("author", userJson(c.authorId, viewer) ?: JSONObject().put("id", c.authorId).put("username", "已注销"))
        .put("createdAt", c.createdAt).put("parentId", c.parentId ?: JSONObject.NULL).put("region", "")
        .put("liked", viewer != null && viewer in c.likes).put("likeCount", c.likes.size)
        .put("reactions", reactionsJson(c, viewer)).put("edited", c.edited)

    private fun reactionsJson(c: Comment, viewer: Long?) = JSONArray(c.reactions.map { (emoji, who) ->
        JSONObject().put("emoji", emoji).put("count", who.size).put("mine", viewer != null && viewer in who)
    })

    private fun imageUrl(name: String) = "${base()}/server.example/daymark-api/post-img/$name"

    private fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun now() = System.currentTimeMillis()

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }
}
