package plan.jiyiho.cn.daymark.data.account

import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.EventSnapshot
import plan.jiyiho.cn.daymark.domain.encodeBlocks
import plan.jiyiho.cn.daymark.domain.parseHtmlReport

/**
 * With a null feedCache, nothing is cached and cachedFeed always returns null.
 */
class AccountApi(private val feedCache: FeedCache?) {

    suspend fun bindEmail(token: String, email: String, code: String): AccountUser {
        val body = JSONObject().put("email", email).put("code", code)
        val data = request("email_bind", "POST", token, body = body)
        // getJSONObject throws if the response has no user object.
        return parseUser(data.getJSONObject("user"))
    }

    suspend fun unbindEmail(token: String, current: String): AccountUser {
        val body = JSONObject().put("current", current)
        val data = request("email_unbind", "POST", token, body = body)
        return parseUser(data.getJSONObject("user"))
    }

    /** 给某条消息回应表情;返回响应里的回应列表。 */
    suspend fun reactMessage(token: String, messageId: Long, emoji: String): List<plan.jiyiho.cn.daymark.domain.MessageReaction> {
        val body = JSONObject().put("id", messageId).put("emoji", emoji)
        return parseMessageReactions(request("message_react", "POST", token, body = body).optJSONArray("reactions"))
    }

    /** 邮箱重置第一步:校验验证码。 */
    suspend fun checkResetCode(email: String, code: String) {
        request("reset_check", "POST", body = JSONObject().put("email", email).put("code", code))
    }

    /** 邮箱重置第二步:凭邮箱验证码设新密码。 */
    suspend fun resetPassword(email: String, code: String, next: String) {
        request("password_reset", "POST",
            body = JSONObject().put("email", email).put("code", code).put("new", next))
    }

    /**
     * 拉社区帖子流。[scope] 为帖子范围。
     */
    suspend fun feed(token: String, scope: String, before: Long, cacheKey: String? = null): FeedPage {
        val query = buildMap {
            put("limit", "20")
            put("scope", scope)
            // before of 0 or less means the first page, so no cursor is sent.
            if (before > 0) put("before", before.toString())
        }
        val data = request("feed", token = token, query = query)
        // 只缓存首屏,见 cachedFeed。
        if (cacheKey != null && before <= 0) feedCache?.write(cacheKey, data.toString())
        return parseFeedPage(data)
    }

    /** 上一次缓存下的首屏动态;没有缓存或缓存解析失败时返回 null。 */
    fun cachedFeed(cacheKey: String): FeedPage? =
        // 缓存坏了就当没有,下回拉到首屏会覆盖。
        feedCache?.read(cacheKey)?.let { runCatching { parseFeedPage(JSONObject(it)) }.getOrNull() }

    private fun parseFeedPage(data: JSONObject): FeedPage {
        // A response without posts gives an empty page instead of throwing.
        val posts = data.optJSONArray("posts") ?: JSONArray()
        // nextBefore falls back to 0 when missing; passed back as before, 0 omits the cursor and
        // fetches the first page again.
        return FeedPage((0 until posts.length()).map { i -> parsePost(posts.getJSONObject(i)) }, data.optLong("nextBefore", 0))
    }

    /**
     * 发布帖子。[event] 传 null 表示不带事件。
     * 富文本:`html` 与 `blocks`(`PostBlock`)二者其一,`html` 非空白时优先。
     */
    suspend fun createPost(
        token: String, title: String, body: String,
        tags: List<String>, images: List<String>, event: EventSnapshot?,
        blocks: List<plan.jiyiho.cn.daymark.domain.PostBlock> = emptyList(),
        html: String? = null,
    ): CreatedPost {
        val body2 = postBody(title, body, tags, images, event, blocks, html, postId = null)
        return parseCreatedPost(request("post", "POST", token, body = body2))
    }

    /**
     * 编辑已发的帖子。payload 同发帖,另带 `post_id`。返回同发帖。
     */
    suspend fun editPost(
        token: String, postId: Long, title: String, body: String,
        tags: List<String>, images: List<String>, event: EventSnapshot?,
        blocks: List<plan.jiyiho.cn.daymark.domain.PostBlock> = emptyList(),
        html: String? = null,
    ): CreatedPost {
        val body2 = postBody(title, body, tags, images, event, blocks, html, postId = postId)
        return parseCreatedPost(request("edit_post", "POST", token, body = body2))
    }

    private fun postBody(
        title: String, body: String, tags: List<String>, images: List<String>,
        event: EventSnapshot?, blocks: List<plan.jiyiho.cn.daymark.domain.PostBlock>,
        html: String?, postId: Long?,
    ): JSONObject {
        val b = JSONObject().put("title", title).put("body", body)
        // 有 post_id = 编辑已有帖,其余字段同发帖。
        postId?.let { b.put("post_id", it) }
        // A null event leaves the key out rather than sending null; empty tags and images are left
        // out the same way.
        event?.let { b.put("event", snapshotJson(it)) }
        if (tags.isNotEmpty()) b.put("tags", JSONArray(tags))
        if (images.isNotEmpty()) b.put("images", JSONArray(images))
        // A blank or null html counts as absent, so blocks are sent instead; with both empty,
        // neither key is in the payload.
        if (!html.isNullOrBlank()) b.put("html", html)
        else if (blocks.isNotEmpty()) b.put("blocks", encodeBlocks(blocks))
        return b
    }

    /** 解析发帖/编辑帖的响应。 */
    private fun parseCreatedPost(data: JSONObject): CreatedPost {
        // Throws if the response has no post object.
        val post = parsePost(data.getJSONObject("post"))
        // 优先用响应里的 htmlReport,没有就用 parsePost 解出的。
        val report = parseHtmlReport(data.optJSONObject("htmlReport")) ?: post.htmlReport
        return CreatedPost(post, report)
    }

    /** 上报一次帖子浏览。 */
    suspend fun postView(token: String, postId: Long) {
        request("post_view", "POST", token, body = JSONObject().put("post_id", postId))
    }

}
