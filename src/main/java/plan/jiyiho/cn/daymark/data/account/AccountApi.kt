package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.data.ServerSetting
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatBgShare
import plan.jiyiho.cn.daymark.domain.ChatMessage
import plan.jiyiho.cn.daymark.domain.ChatMoment
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.CommentReaction
import plan.jiyiho.cn.daymark.domain.Conversation
import plan.jiyiho.cn.daymark.domain.DeviceIdentity
import plan.jiyiho.cn.daymark.domain.EventMode
import plan.jiyiho.cn.daymark.domain.EventSnapshot
import plan.jiyiho.cn.daymark.domain.Gender
import plan.jiyiho.cn.daymark.domain.InteractionItem
import plan.jiyiho.cn.daymark.domain.InteractionPage
import plan.jiyiho.cn.daymark.domain.InteractionSummary
import plan.jiyiho.cn.daymark.domain.LoginDevice
import plan.jiyiho.cn.daymark.domain.MemberPlan
import plan.jiyiho.cn.daymark.domain.Membership
import plan.jiyiho.cn.daymark.domain.MessageReaction
import plan.jiyiho.cn.daymark.domain.NoticePage
import plan.jiyiho.cn.daymark.domain.NoticeSummary
import plan.jiyiho.cn.daymark.domain.PHOTO_BLUR_DEFAULT
import plan.jiyiho.cn.daymark.domain.Palette
import plan.jiyiho.cn.daymark.domain.PayMethod
import plan.jiyiho.cn.daymark.domain.PendingOrder
import plan.jiyiho.cn.daymark.domain.QqBinding
import plan.jiyiho.cn.daymark.domain.Recurrence
import plan.jiyiho.cn.daymark.domain.SubsidyDraw
import plan.jiyiho.cn.daymark.domain.SubsidyPlanState
import plan.jiyiho.cn.daymark.domain.SystemNotice
import plan.jiyiho.cn.daymark.domain.decodeBlocks
import plan.jiyiho.cn.daymark.domain.encodeBlocks
import plan.jiyiho.cn.daymark.domain.parseHtmlReport

/** 卡片照片文件名：数字-12位小写十六进制.jpg。 */
private val CARD_PHOTO_NAME = Regex("^\\d+-[0-9a-f]{12}\\.jpg$")

// 日迹账号客户端
/**
 * With a null feedCache, nothing is cached and cachedFeed always returns null.
 */
class AccountApi(
    private val baseUrl: String = ServerSetting.url("https://server.example/daymark-api/index.php"),
    private val feedCache: FeedCache? = null,
    private val imageUploadUrl: String = ServerSetting.url("https://daymark.example/api/uploadImageToTgChannel"),
    private val aiChatUrl: String = ServerSetting.url("https://daymark.example/api/aiChat"),
) {

    // 旧贴纸代码对应的表情
    private val LegacyStickerGlyphs: Map<String, String> = mapOf(
        "hi" to "\uD83D\uDE42",
        "ok" to "\uD83D\uDC4C",
        "busy" to "\uD83E\uDD14",
        "thanks" to "\uD83D\uDE4F",
        "wow" to "\uD83E\uDD29",
        "hug" to "\uD83E\uDD17",
    )

    // ---- 注册与登录 ----

    suspend fun register(email: String, code: String, username: String, password: String): AuthResult {
        val body = JSONObject()
            .put("email", email).put("code", code)
            .put("username", username).put("password", password)
        val data = request("register", method = "POST", body = body)
        // getString and getJSONObject throw JSONException when the token or user is missing, so a
        // partial success response fails here.
        return AuthResult(data.getString("token"), parseUser(data.getJSONObject("user")))
    }

    // 检查名字是否可用：可用 true、占用 false、接口失败或无结果 null
    suspend fun checkName(username: String): Boolean? {
        val body = JSONObject().put("username", username)
        val data = try {
            request("check_name", method = "POST", body = body)
        } catch (_: ApiException) {
            // Only ApiException becomes null; any other failure still propagates to the caller.
            return null
        }
        // The has() check keeps a missing "available" key as null, because optBoolean alone would
        // report it as false, meaning taken.
        return if (data.has("available")) data.optBoolean("available") else null
    }

    suspend fun login(identifier: String, password: String): AuthResult {
        val body = JSONObject().put("identifier", identifier).put("password", password)
        val data = request("login", method = "POST", body = body)
        return AuthResult(data.getString("token"), parseUser(data.getJSONObject("user")))
    }

    suspend fun logout(token: String) {
        request("logout", method = "POST", token = token)
    }

    suspend fun me(token: String): AccountUser {
        val data = request("me", token = token)
        return parseUser(data.getJSONObject("user"))
    }

    // 修改用户名
    suspend fun rename(token: String, username: String): AccountUser {
        val body = JSONObject().put("username", username)
        val data = request("rename", method = "POST", token = token, body = body)
        return parseUser(data.getJSONObject("user"))
    }

    // 设置性别
    suspend fun setGender(token: String, gender: Gender): AccountUser {
        val body = JSONObject().put("gender", gender.wire)
        val data = request("gender", method = "POST", token = token, body = body)
        return parseUser(data.getJSONObject("user"))
    }

    // 设置位置可见度
    suspend fun setRegionPrivacy(token: String, mode: String): AccountUser {
        val body = JSONObject().put("mode", mode)
        val data = request("region_privacy", method = "POST", token = token, body = body)
        return parseUser(data.getJSONObject("user"))
    }

    // ---- 会员 ----

    suspend fun membership(token: String): Membership {
        val data = request("membership", token = token)

        val plans = mutableListOf<MemberPlan>()
        // A missing "plans" array yields an empty list instead of an error.
        val planArr = data.optJSONArray("plans") ?: JSONArray()
        for (i in 0 until planArr.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            val obj = planArr.optJSONObject(i) ?: continue
            plans += MemberPlan(
                obj.optString("key"), obj.optString("label"),
                obj.optInt("price"), obj.optInt("days"),
            )
        }

        val methods = mutableListOf<PayMethod>()
        val methodArr = data.optJSONArray("methods") ?: JSONArray()
        for (i in 0 until methodArr.length()) {
            val obj = methodArr.optJSONObject(i) ?: continue
            val qr = obj.optString("qr")
            // Payment methods without a usable QR string are dropped, since optString gives an
            // empty string when the key is missing.
            if (qr.isBlank()) continue
            methods += PayMethod(obj.optString("key"), obj.optString("label"), qr)
        }

        // No "pending" object means no pending order; within one, missing numbers default to 0 and
        // missing strings to "".
        val pendingObj = data.optJSONObject("pending")
        val pending = pendingObj?.let {
            PendingOrder(
                it.optLong("id"), it.optString("plan"), it.optString("planLabel"),
                it.optInt("amount"), it.optString("method"), it.optLong("createdAt"),
                subsidyCode = it.optString("subsidyCode"), subsidyAmount = it.optInt("subsidyAmount"),
                bonusCode = it.optString("bonusCode"), bonusAmount = it.optInt("bonusAmount"),
                totalSubsidy = it.optInt("totalSubsidy"),
            )
        }

        // Absent fields fall back to defaults: member false, memberUntil 0, empty group and qq.
        return Membership(
            member = data.optBoolean("member"),
            memberUntil = data.optLong("memberUntil"),
            plans = plans,
            group = data.optString("group"),
            methods = methods,
            pending = pending,
            qq = data.optString("qq"),
            community = data.optBoolean("community"),
        )
    }

    suspend fun bindQq(token: String, qq: String): QqBinding {
        val response = request("qq_bind", method = "POST", token = token, body = JSONObject().put("qq", qq))
        // Missing fields read as an empty qq string and community false.
        return QqBinding(
            qq = response.optString("qq"),
            community = response.optBoolean("community")
        )
    }

    suspend fun unbindQq(token: String): QqBinding {
        val response = request("qq_unbind", method = "POST", token = token)
        return QqBinding(
            qq = response.optString("qq"),
            community = response.optBoolean("community")
        )
    }

    suspend fun activityState(token: String): ActivityState {
        return parseActivityState(request("activity_state", token = token))
    }

    suspend fun activityClaim(token: String, item: String) {
        request("activity_claim", method = "POST", token = token, body = JSONObject().put("item", item))
    }

    suspend fun activityBind(token: String, pf: String, acc: String) {
        request("activity_bind", method = "POST", token = token, body = JSONObject().put("pf", pf).put("acc", acc))
    }

    suspend fun createOrder(token: String, plan: String, method: String, subsidyCode: String? = null) {
        val body = JSONObject().put("plan", plan).put("method", method)
        // A null or blank code leaves "subsidy_code" out of the body entirely rather than sending
        // an empty value.
        if (!subsidyCode.isNullOrBlank()) body.put("subsidy_code", subsidyCode)
        request("order", method = "POST", token = token, body = body)
    }

    suspend fun subsidyStatus(token: String): Map<String, SubsidyPlanState> {
        // A missing or non-object "plans" field yields an empty map, not an error.
        val plans = request("subsidy_status", token = token).optJSONObject("plans") ?: return emptyMap()
        val result = mutableMapOf<String, SubsidyPlanState>()
        val keys = plans.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Entries that are not JSON objects are skipped. Two entries that resolve to the same
            // plan name keep only the one read last.
            val item = plans.optJSONObject(key) ?: continue
            // An entry without its own plan name is keyed by its map key.
            result[item.optString("plan").ifBlank { key }] = SubsidyPlanState(
                plan = item.optString("plan").ifBlank { key },
                planLabel = item.optString("planLabel"),
                price = item.optInt("price"),
                canDraw = item.optBoolean("canDraw"),
                active = item.optJSONObject("active")?.let(::parseSubsidyDraw),
                lastReleased = item.optJSONObject("lastReleased")?.let(::parseSubsidyDraw),
                canDrawBonus = item.optBoolean("canDrawBonus"),
                bonusUsed = item.optBoolean("bonusUsed"),
                bonusActive = item.optJSONObject("bonusActive")?.let(::parseSubsidyDraw)
            )
        }
        return result
    }

    suspend fun subsidyDraw(token: String, plan: String, kind: String = "standard"): SubsidyDraw {
        // getJSONObject throws a JSONException when the response has no "draw" object, so a
        // missing draw fails loudly instead of defaulting like the opt reads elsewhere.
        return parseSubsidyDraw(request("subsidy_draw", method = "POST", token = token, body = JSONObject().put("plan", plan).put("kind", kind)).getJSONObject("draw"))
    }

    suspend fun changePassword(token: String, current: String, next: String) {
        request("password", method = "POST", token = token, body = JSONObject().put("current", current).put("new", next))
    }

    suspend fun loginDevices(token: String): LoginDevicePage {
        val data = request("sessions", token = token)
        // A missing "devices" array gives an empty device list.
        val array = data.optJSONArray("devices") ?: JSONArray()
        return LoginDevicePage(
            devices = buildList {
                for (index in 0 until array.length()) {
                    // Non-object array elements are dropped, so the list can be shorter than the
                    // array.
                    val item = array.optJSONObject(index) ?: continue
                    add(
                        LoginDevice(
                            id = item.optLong("id"),
                            current = item.optBoolean("current"),
                            favorite = item.optBoolean("favorite"),
                            label = item.optString("label"),
                            platform = item.optString("platform"),
                            ip = item.optString("ip"),
                            region = item.optString("region"),
                            lastSeenAt = item.optLong("lastSeenAt"),
                            createdAt = item.optLong("createdAt")
                        )
                    )
                }
            },
            member = data.optBoolean("member")
        )
    }

    suspend fun setDeviceFavorite(token: String, sessionId: Long, favorite: Boolean) {
        // The favorite flag goes out as 1 or 0, not as a JSON boolean.
        request("session_favorite", method = "POST", token = token, body = JSONObject().put("session_id", sessionId).put("favorite", if (favorite) 1 else 0))
    }

    suspend fun logoutDevice(token: String, sessionId: Long) {
        request("session_logout", method = "POST", token = token, body = JSONObject().put("session_id", sessionId))
    }

    suspend fun logoutOtherDevices(token: String): Int {
        // A missing "removed" field reads as 0.
        return request("sessions_logout_others", method = "POST", token = token).optInt("removed")
    }

    suspend fun sendEmailCode(token: String?, email: String, purpose: String): Boolean {
        // A missing "sent" field reads as false.
        return request("email_code", method = "POST", token = token, body = JSONObject().put("email", email).put("purpose", purpose)).optBoolean("sent")
    }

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
        val data = request("feed", token = token, params = query)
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
        val payload = postBody(title, body, tags, images, event, blocks, html, postId = null)
        return parseCreatedPost(request("post", "POST", token, body = payload))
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
        val payload = postBody(title, body, tags, images, event, blocks, html, postId = postId)
        return parseCreatedPost(request("edit_post", "POST", token, body = payload))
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

    // Account API calls for posts (flag, like, delete), previews, follows, profiles and the
    // following, followers and recent-contacts lists. The members used here but declared
    // elsewhere in the class are:
    //   suspend fun request(...): JSONObject
    //   fun parseRelationsPage(data: JSONObject): RelationsPage
    //   fun parseUser(json: JSONObject): AccountUser
    //   fun parsePost(json: JSONObject): CirclePost
    suspend fun postFlag(token: String, postId: Long, flag: String): CirclePost {
        val body = JSONObject()
            .put("post_id", postId)
            .put("flag", flag)
        val json = request("post_flag", HttpMethod.Post, token, body = body)
        // getJSONObject throws JSONException if "post" is missing, unlike the opt reads elsewhere,
        // which never throw.
        return parsePost(json.getJSONObject("post"))
    }

    suspend fun previewHtml(token: String, html: String): HtmlPreview {
        val body = JSONObject().put("html", html)
        val json = request("preview_html", HttpMethod.Post, token, body = body)
        return HtmlPreview(
            decodeBlocks(json.optJSONArray("blocks")),
            parseHtmlReport(json.optJSONObject("htmlReport"))
        )
    }

    suspend fun like(token: String, postId: Long): LikeResult {
        val body = JSONObject().put("post_id", postId)
        val json = request("like", HttpMethod.Post, token, body = body)
        // Missing fields read as false and 0 rather than failing, so a bare response looks like
        // "not liked, no likes".
        return LikeResult(liked = json.optBoolean("liked"), likeCount = json.optInt("likeCount"))
    }

    suspend fun deletePost(token: String, postId: Long): DeletePostResult {
        val body = JSONObject().put("post_id", postId)
        val json = request("delete_post", HttpMethod.Post, token, body = body)
        return DeletePostResult(postCount = json.optInt("momentCount"))
    }

    suspend fun follow(token: String, userId: Long, follow: Boolean): FollowResult {
        val body = JSONObject().put("user_id", userId).put("follow", follow)
        val json = request("follow", HttpMethod.Post, token, body = body)
        // Each missing flag reads as false and each missing count as 0.
        return FollowResult(
            following = json.optBoolean("following"),
            locked = json.optBoolean("locked"),
            followerCount = json.optInt("followerCount"),
            followingCount = json.optInt("followingCount")
        )
    }

    suspend fun profile(token: String, userId: Long, before: Long): ProfilePage {
        val params = mutableMapOf("id" to userId.toString(), "limit" to "20")
        // The before cursor is sent only when positive. nextBefore falls back to 0 when absent,
        // and feeding that 0 back here requests the first page again rather than a later one.
        if (before > 0) params["before"] = before.toString()
        val json = request("profile", params = params, token = token)
        val posts = mutableListOf<CirclePost>()
        val postsArray = json.optJSONArray("posts") ?: JSONArray()
        for (i in 0 until postsArray.length()) posts.add(parsePost(postsArray.getJSONObject(i)))
        // "user" is required and throws if absent. A missing "posts" array gives an empty post
        // list instead.
        return ProfilePage(parseUser(json.getJSONObject("user")), posts, json.optLong("nextBefore", 0))
    }

    /**
     * Sends no limit or cursor and reads only "users", unlike followingPage on the same endpoint.
     */
    suspend fun following(token: String): List<AccountUser> {
        val json = request("following", token = token)
        val users = mutableListOf<AccountUser>()
        // A missing "users" array yields an empty list, never null.
        val array = json.optJSONArray("users") ?: JSONArray()
        for (i in 0 until array.length()) users.add(parseUser(array.getJSONObject(i)))
        return users
    }

    suspend fun followingPage(token: String, before: String = "", limit: Int = 30): RelationsPage {
        val params = mutableMapOf("limit" to limit.toString())
        // A blank or whitespace-only cursor is left out, so the default "" fetches the first page.
        // Any other value is passed through unchanged.
        if (before.isNotBlank()) params["before"] = before
        return parseRelationsPage(request("following", token = token, params = params))
    }

    suspend fun followersPage(token: String, before: String = "", limit: Int = 30): RelationsPage {
        val params = mutableMapOf("limit" to limit.toString())
        if (before.isNotBlank()) params["before"] = before
        return parseRelationsPage(request("followers", token = token, params = params))
    }

    suspend fun recentContacts(token: String): List<AccountUser> {
        val json = request("recent_contacts", token = token)
        val users = mutableListOf<AccountUser>()
        val array = json.optJSONArray("users") ?: JSONArray()
        for (i in 0 until array.length()) users.add(parseUser(array.getJSONObject(i)))
        return users
    }

    suspend fun report(
        token: String,
        targetType: String,
        targetId: Long,
        reason: String,
        detail: String,
    ) {
        request(
            "report",
            "POST",
            token,
            body = JSONObject()
                .put("target_type", targetType)
                .put("target_id", targetId)
                .put("reason", reason)
                .put("detail", detail),
        )
    }

    suspend fun reportMine(token: String): Set<String> {
        val array = request("report_mine", token = token).optJSONArray("reports") ?: JSONArray()
        return buildSet {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Keys take the form type:id, for example post:42; a missing targetId yields 0.
                add(item.optString("targetType") + ":" + item.optLong("targetId"))
            }
        }
    }

    suspend fun block(token: String, userId: Long) {
        request("block", "POST", token, body = JSONObject().put("user_id", userId))
    }

    suspend fun unblock(token: String, userId: Long) {
        request("unblock", "POST", token, body = JSONObject().put("user_id", userId))
    }

    suspend fun blocks(token: String): List<AccountUser> {
        val array = request("blocks", token = token).optJSONArray("users") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Every user from this list is marked blocked, whatever the payload says.
                add(parseUser(item).copy(blockedByMe = true))
            }
        }
    }

    suspend fun comment(token: String, postId: Long, body: String, parentId: Long?): CircleComment {
        val json = JSONObject().put("post_id", postId).put("body", body)
        // Without parent_id the comment is top-level.
        if (parentId != null) json.put("parent_id", parentId)
        val response = request("comment", "POST", token, body = json)
        return parseComment(response.getJSONObject("comment"))
    }

    suspend fun comments(token: String, postId: Long): List<CircleComment> {
        val response = request("comments", token = token, params = mapOf("post_id" to postId.toString()))
        val array = response.optJSONArray("comments") ?: JSONArray()
        // Unlike the other lists, a non-object element throws instead of being skipped.
        return List(array.length()) { index -> parseComment(array.getJSONObject(index)) }
    }

    suspend fun toggleCommentLike(token: String, commentId: Long): LikeResult {
        val response = request("comment_like", "POST", token, body = JSONObject().put("comment_id", commentId))
        // Missing fields read as not liked and a count of 0.
        return LikeResult(response.optBoolean("liked"), response.optInt("likeCount"))
    }

    suspend fun reactComment(token: String, commentId: Long, emoji: String): List<CommentReaction> {
        val response = request(
            "comment_react",
            "POST",
            token,
            body = JSONObject().put("comment_id", commentId).put("emoji", emoji),
        )
        return parseReactions(response.optJSONArray("reactions"))
    }

    suspend fun editComment(token: String, commentId: Long, body: String): CircleComment {
        val response = request(
            "comment_edit",
            "POST",
            token,
            body = JSONObject().put("comment_id", commentId).put("body", body),
        )
        return parseComment(response.getJSONObject("comment"))
    }

    suspend fun deleteComment(token: String, commentId: Long): DeleteCommentResult {
        val response = request("comment_delete", "POST", token, body = JSONObject().put("comment_id", commentId))
        return DeleteCommentResult(response.optInt("deleted"), response.optInt("commentCount"))
    }

    suspend fun uploadAvatar(token: String, file: File): AccountUser {
        val response = multipartAvatar(token, file)
        return parseUser(response.getJSONObject("user"))
    }

    // 上传到账号接口的 [action]（信封回复 {name, url}），见 uploadImageBody。
    suspend fun uploadImage(
        token: String,
        file: File,
        action: String = "upload_image",
        onProgress: (Float) -> Unit = {},
    ): UploadedImage = withContext(Dispatchers.IO) { uploadImageBody(file, this@AccountApi, action, token, onProgress) }

    // 上传到图床 imageUploadUrl（非信封回复）；[action] 不用。
    suspend fun uploadImageToChannel(
        token: String,
        file: File,
        action: String = "upload_image",
        onProgress: (Float) -> Unit = {},
    ): UploadedImage = withContext(Dispatchers.IO) {
        // 直接以 multipart 流式上传，不把整个文件读入内存。
        val boundary = "daymark-${System.nanoTime()}"
        val connection = (URL(imageUploadUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 20_000
            doOutput = true
            // Chunked mode lets the body stream without a Content-Length, so the connection does
            // not buffer the whole file to measure it.
            setChunkedStreamingMode(16 * 1024)
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("User-Agent", "DayMarkPro/0.3 (Android)")
        }
        try {
            // Closing the stream finishes the chunked body; the response code is only read after
            // this block ends.
            DataOutputStream(BufferedOutputStream(connection.outputStream)).use { out ->
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
                out.writeBytes("Content-Type: image/jpeg\r\n\r\n")
                // An empty file would make the percent division below divide by zero, so the total
                // is kept at least 1.
                val total = file.length().coerceAtLeast(1L)
                var written = 0L
                var lastTicks = -1
                file.inputStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        out.write(buffer, 0, read)
                        written += read
                        // Progress is reported only when the whole percent changes, so a large
                        // file triggers at most about 101 callbacks instead of one per buffer.
                        val ticks = (written * 100 / total).toInt()
                        if (ticks != lastTicks) {
                            lastTicks = ticks
                            // Capped at 0.99 so the caller never sees completion before the body
                            // is closed and the server has answered.
                            onProgress((written.toFloat() / total).coerceIn(0f, 0.99f))
                        }
                    }
                }
                out.writeBytes("\r\n--$boundary--\r\n")
            }
            onProgress(1f)
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body throws JSONException here, before the status check.
            val json = JSONObject(text)
            val data = json.optJSONObject("data")
            // The URL may be at the top level or under data; the top-level value wins when
            // present.
            val url = json.optString("url").ifBlank { data?.optString("url").orEmpty() }
            // A 2xx reply without a URL still counts as failure; the server's msg is preferred as
            // the message.
            if (code !in 200..299 || url.isBlank()) {
                throw IllegalStateException(json.optString("msg").ifBlank { "图片上传失败 $code" })
            }
            // 先校验状态码与 url，再构造结果。
            UploadedImage(
                url = url,
                name = data?.optString("filename").orEmpty(),
                size = data?.optLong("size") ?: file.length(),
                gbCost = data?.optDouble("gbCost", 0.0) ?: 0.0,
                gbUsed = json.optDouble("gbUsed", 0.0),
            )
        } finally {
            // Runs on success and on every thrown error, so the connection is never left open.
            connection.disconnect()
        }
    }

    // ---- conversations ------------------------------------------------------

    suspend fun conversations(token: String): ConversationPage {
        val r = request("conversations", token = token)
        val arr = r.optJSONArray("conversations") ?: JSONArray()
        val list = buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // getJSONObject throws if "last" is missing or not an object, so one such entry
                // fails the whole page. Interactions below skip those entries instead.
                val msgJson = o.getJSONObject("last")
                val msg = parseMessage(msgJson)
                // When "lastId" is absent, lastId falls back to the last message's id.
                add(
                    Conversation(
                        user = parseUser(o.getJSONObject("user")),
                        last = msg,
                        unread = o.optInt("unread"),
                        muted = o.optBoolean("muted"),
                        pinned = o.optBoolean("pinned"),
                        cleared = o.optBoolean("cleared"),
                        lastId = o.optLong("lastId", msg.id),
                    )
                )
            }
        }
        // A missing "notice" or "interaction" object yields a default summary rather than null.
        val notice = r.optJSONObject("notice")?.let(::parseNoticeSummary)
            ?: NoticeSummary()
        val interaction = r.optJSONObject("interaction")?.let(::parseInteractionSummary)
            ?: InteractionSummary()
        // The total unread count is read from the top level and is 0 when absent.
        return ConversationPage(list, r.optInt("unread"), notice, interaction)
    }

    suspend fun notices(token: String): NoticePage {
        val r = request("notices", token = token)
        val arr = r.optJSONArray("notices") ?: JSONArray()
        val list = buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(
                    SystemNotice(
                        id = o.optLong("id"),
                        title = o.optString("title"),
                        body = o.optString("body"),
                        createdAt = o.optLong("createdAt"),
                        unread = o.optBoolean("unread"),
                    )
                )
            }
        }
        // The summary fields are read from the response root here, not from a nested "notice"
        // object as in conversations().
        return NoticePage(list, parseNoticeSummary(r))
    }

    suspend fun markNoticesRead(token: String) {
        request("notices_read", method = "POST", token = token)
    }

    suspend fun interactions(token: String): InteractionPage {
        val r = request("interactions", token = token)
        val arr = r.optJSONArray("interactions") ?: JSONArray()
        val list = buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped, not treated as errors.
                val o = arr.optJSONObject(i) ?: continue
                add(parseInteraction(o))
            }
        }
        return InteractionPage(list, parseInteractionSummary(r))
    }

    suspend fun markInteractionsRead(token: String) {
        request("interactions_read", method = "POST", token = token)
    }

    // ---- messages -----------------------------------------------------------

    suspend fun messages(token: String, peerId: Long, before: Long): MessagePage {
        val params = mutableMapOf("with" to peerId.toString())
        // A zero or negative cursor sends no "before" parameter.
        if (before > 0) params["before"] = before.toString()
        val r = request("messages", token = token, params = params)
        val arr = r.optJSONArray("messages") ?: JSONArray()
        val list = buildList(arr.length()) {
            for (i in 0 until arr.length()) add(parseMessage(arr.getJSONObject(i)))
        }
        // A missing "user" object throws. nextBefore defaults to 0, so passing it back as `before`
        // sends no cursor.
        return MessagePage(
            user = parseUser(r.getJSONObject("user")),
            messages = list,
            nextBefore = r.optLong("nextBefore", 0L),
            unread = r.optInt("unread"),
            prefs = r.optJSONObject("prefs")?.let(::parseThreadPrefs) ?: ChatThreadPrefs(),
            share = r.optJSONObject("share")?.let(::parseBgShare),
        )
    }

    suspend fun threadInfo(token: String, peerId: Long): ThreadInfo {
        val r = request(
            "thread_prefs",
            token = token,
            params = mapOf("with" to peerId.toString()),
        )
        return ThreadInfo(
            prefs = r.optJSONObject("prefs")?.let(::parseThreadPrefs) ?: ChatThreadPrefs(),
            share = r.optJSONObject("share")?.let(::parseBgShare),
            messageCount = r.optInt("messageCount"),
        )
    }

    suspend fun setThreadPrefs(
        token: String,
        peerId: Long,
        muted: Boolean? = null,
        pinned: Boolean? = null,
        bgKind: ChatBgKind? = null,
        bgValue: String? = null,
        immersive: Boolean? = null,
    ): ChatThreadPrefs {
        // Only the settings that were passed are sent
        val body = JSONObject().put("with", peerId)
        // Booleans go over the wire as 1/0. For example, muted=true and pinned=false send {"with":
        // id, "muted": 1, "pinned": 0}.
        if (muted != null) body.put("muted", if (muted) 1 else 0)
        if (pinned != null) body.put("pinned", if (pinned) 1 else 0)
        if (bgKind != null) body.put("bg_kind", bgKind.wire)
        if (bgValue != null) body.put("bg_value", bgValue)
        if (immersive != null) body.put("immersive", if (immersive) 1 else 0)
        val r = request("set_thread_prefs", method = "POST", token = token, body = body)
        // If the reply has no "prefs", defaults are returned rather than the values just sent.
        r.optJSONObject("prefs")?.let { return parseThreadPrefs(it) }
        return ChatThreadPrefs()
    }

    suspend fun clearThread(token: String, peerId: Long): ClearResult {
        val body = JSONObject().put("with", peerId)
        val r = request("clear_thread", method = "POST", token = token, body = body)
        // Without "prefs" in the reply, defaults are used. unread is 0 when "unread" is
        // absent.
        val prefs = r.optJSONObject("prefs")?.let(::parseThreadPrefs) ?: ChatThreadPrefs()
        return ClearResult(prefs = prefs, unread = r.optInt("unread"))
    }

    suspend fun sync(
        base: String,
        sinceChat: Long,
        sinceDm: Long,
        sinceRead: Long,
        includePosts: Boolean = true,
        waitMs: Int = 0,
        readTimeoutMs: Int = 20000,
        sinceInteraction: Long = 0,
        sinceNotice: Long = 0,
    ): SyncDelta {
        val params = mutableMapOf(
            "post_after" to sinceChat.toString(),
            "msg_after" to sinceDm.toString(),
            "read_after" to sinceRead.toString(),
        )
        // With no_posts, the interaction and notice cursors are not sent, yet nextInteractionId
        // below still falls back to sinceInteraction.
        if (!includePosts) {
            params["no_posts"] = "1"
        } else {
            params["interaction_after"] = sinceInteraction.toString()
            params["notice_after"] = sinceNotice.toString()
        }
        // Zero or negative waitMs sends no "wait" parameter.
        if (waitMs > 0) params["wait"] = waitMs.toString()
        val json = request(
            "sync",
            token = base,
            params = params,
            readTimeoutMs = readTimeoutMs,
        )
        val posts = mutableListOf<CirclePost>()
        // A missing array yields an empty list, and entries that are not objects are skipped
        // rather than failing the whole sync.
        val pArr = json.optJSONArray("posts") ?: JSONArray()
        for (i in 0 until pArr.length()) {
            val p = pArr.optJSONObject(i) ?: continue
            posts.add(parsePost(p))
        }
        val messages = mutableListOf<ChatMessage>()
        val mArr = json.optJSONArray("messages") ?: JSONArray()
        for (i in 0 until mArr.length()) {
            val m = mArr.optJSONObject(i) ?: continue
            messages.add(parseMessage(m))
        }
        val interactions = mutableListOf<InteractionItem>()
        val iArr = json.optJSONArray("interactions") ?: JSONArray()
        for (i in 0 until iArr.length()) {
            val it = iArr.optJSONObject(i) ?: continue
            interactions.add(parseInteraction(it))
        }
        // A missing cursor falls back to the value that was sent, so an absent field leaves the
        // caller's position unchanged rather than resetting it to 0.
        val nextPostId = json.optLong("nextPostId", sinceChat)
        val nextMsgId = json.optLong("nextMsgId", sinceDm)
        val nextReadAt = json.optLong("nextReadAt", sinceRead)
        // Defaults to 0 when the response has no "unread".
        val unread = json.optInt("unread")
        val nextInteractionId = json.optLong("nextInteractionId", sinceInteraction)
        val interaction = json.optJSONObject("interaction")?.let { parseInteractionSummary(it) }
        val notice = json.optJSONObject("notice")?.let { parseNoticeSummary(it) }
        return SyncDelta(
            posts, nextPostId,
            messages, nextMsgId, nextReadAt, unread,
            interactions, nextInteractionId, interaction, notice,
        )
    }

    /** 搜索与某人的消息。 */
    suspend fun searchMessages(
        token: String,
        peerId: Long,
        query: String,
    ): List<ChatMessage> {
        val json = request(
            "search_messages",
            token = token,
            params = mapOf("with" to peerId.toString(), "q" to query),
        )
        val arr = json.optJSONArray("messages") ?: JSONArray()
        // Entries that are not JSON objects are dropped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseMessage) }
    }

    suspend fun sendMessage(
        token: String,
        toId: Long,
        body: String,
        postId: Long? = null,
        image: String? = null,
        moment: ChatMoment? = null,
        images: List<String> = emptyList(),
    ): SentMessage {
        val payload = JSONObject().put("to", toId).put("body", body)
        if (postId != null) payload.put("post_id", postId)
        if (image != null) payload.put("image", image)
        // An empty list sends no "images" key at all.
        if (images.isNotEmpty()) payload.put("images", JSONArray(images))
        // The moment goes over as a JSON string, not as a nested object.
        if (moment != null) payload.put("moment", momentPayload(moment).toString())
        val json = request("send_message", method = "POST", token = token, body = payload)
        // getJSONObject throws a JSONException when "message" is absent; unread defaults to 0.
        return SentMessage(parseMessage(json.getJSONObject("message")), json.optInt("unread"))
    }

    suspend fun shareBg(
        token: String,
        toId: Long,
        image: String,
    ): SentMessage {
        val body = JSONObject().put("to", toId).put("image", image)
        val json = request("share_bg", method = "POST", token = token, body = body)
        return SentMessage(parseMessage(json.getJSONObject("message")), json.optInt("unread"))
    }

    suspend fun respondBg(
        token: String,
        shareId: Long,
        accept: Boolean,
    ): ChatBgShare {
        // accept is sent as 1 or 0, not as a JSON boolean.
        val body = JSONObject().put("id", shareId).put("accept", if (accept) 1 else 0)
        val json = request("respond_bg", method = "POST", token = token, body = body)
        // A reply without "share" is turned into an ApiException with code 500.
        return json.optJSONObject("share")?.let(::parseBgShare)
            ?: throw ApiException(500, "授权状态没有回来")
    }

    suspend fun cancelBg(
        token: String,
        shareId: Long,
    ): ChatBgShare {
        val body = JSONObject().put("id", shareId)
        val json = request("cancel_bg", method = "POST", token = token, body = body)
        return json.optJSONObject("share")?.let(::parseBgShare)
            ?: throw ApiException(500, "授权状态没有回来")
    }

    suspend fun useBg(
        token: String,
        shareId: Long,
    ): Pair<ChatThreadPrefs, ChatBgShare> {
        val body = JSONObject().put("id", shareId)
        val json = request("use_bg", method = "POST", token = token, body = body)
        // prefs is checked before share, so a reply missing both reports the prefs error.
        val prefs = json.optJSONObject("prefs")?.let(::parseThreadPrefs)
            ?: throw ApiException(500, "背景没有回来")
        val share = json.optJSONObject("share")?.let(::parseBgShare)
            ?: throw ApiException(500, "授权状态没有回来")
        return prefs to share
    }

    suspend fun recallMessage(
        token: String,
        messageId: Long,
    ) {
        request(
            "recall_message",
            method = "POST",
            token = token,
            body = JSONObject().put("id", messageId),
        )
    }

    suspend fun postLive(
        token: String,
        postId: Long,
        rev: String,
        waitMs: Int,
        readTimeoutMs: Int,
    ): PostLiveDelta {
        val query = buildMap {
            put("post_id", postId.toString())
            // An empty rev and a non-positive wait are left out of the query entirely.
            if (rev.isNotEmpty()) put("rev", rev)
            if (waitMs > 0) put("wait", waitMs.toString())
        }
        val json = request(
            action = "post_live",
            method = "GET",
            token = token,
            params = query,
            body = null,
            readTimeoutMs = readTimeoutMs,
        )
        val commentsJson = json.optJSONArray("comments")
        // Null when the response has no "comments" array, which is different from an empty list.
        val comments = commentsJson?.let { array ->
            (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.let { parseComment(it) } }
        }
        return PostLiveDelta(
            rev = json.optString("rev"),
            changed = json.optBoolean("changed"),
            post = json.optJSONObject("post")?.let { parsePost(it) },
            comments = comments,
        )
    }

    suspend fun markChatRead(token: String, peerId: Long): Int {
        val json = request("read_chat", "POST", token, body = JSONObject().put("peer_id", peerId))
        return json.optInt("unread")
    }

    suspend fun eventSync(token: String, payload: JSONObject): JSONObject {
        return request("event_sync", "POST", token, body = payload)
    }

    private fun parseMessageReactions(array: JSONArray?): List<MessageReaction> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val emoji = item.optString("emoji")
            // Reactions with a blank emoji are dropped, and a missing count is treated as 1.
            if (emoji.isBlank()) return@mapNotNull null
            MessageReaction(
                emoji = emoji,
                count = item.optInt("count", 1),
                mine = item.optBoolean("mine"),
            )
        }
    }

    // Runs on the IO dispatcher; I/O failures are reported as an ApiException with a user-facing message.
    private suspend fun request(
        action: String,
        method: String = "GET",
        token: String? = null,
        params: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
        readTimeoutMs: Int = 20000,
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = open(action, token, params, readTimeoutMs = readTimeoutMs)
        connection.requestMethod = method
        if (method == "POST") {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (method == "POST") {
                // A POST with no body still sends "{}".
                val payload = body ?: JSONObject()
                connection.outputStream.use { stream ->
                    stream.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
            }
            read(connection)
        } catch (error: ApiException) {
            // Caught before IOException so that an ApiException from read() is passed through
            // unchanged rather than replaced by the generic network message.
            throw error
        } catch (_: IOException) {
            throw ApiException(0, "网络不通，检查一下连接")
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun multipartAvatar(token: String, file: File): JSONObject = withContext(Dispatchers.IO) {
        // The 32 hex digits of a UUID without dashes follow "----Daymark", so the boundary is
        // unlikely to appear inside the JPEG bytes.
        val boundary = "----Daymark${UUID.randomUUID().toString().replace("-", "")}"
        val connection = open("avatar", token, emptyMap())
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        try {
            // use() closes the buffered stream, which flushes the whole body before read() waits
            // for the response.
            connection.outputStream.buffered().use { stream ->
                // Multipart lines are terminated with CRLF.
                fun line(text: String) {
                    stream.write((text + "\r\n").toByteArray(Charsets.UTF_8))
                }
                line("--$boundary")
                line("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"")
                line("Content-Type: image/jpeg")
                line("")
                // Copies the file to the stream without loading it into memory first.
                FileInputStream(file).use { input -> input.copyTo(stream) }
                // CRLF after the file bytes, needed before the closing "--boundary--" delimiter.
                line("")
                line("--$boundary--")
            }
            read(connection)
        } catch (error: ApiException) {
            throw error
        } catch (_: IOException) {
            throw ApiException(0, "网络不通，检查一下连接")
        } finally {
            connection.disconnect()
        }
    }

    internal fun open(
        action: String,
        token: String?,
        query: Map<String, String>,
        readTimeoutMs: Int = 20000,
    ): HttpURLConnection {
        val url = buildString {
            append(baseUrl)
            append("?action=")
            // Every name and value is URL-encoded, for example
            // "?action=post_live&post_id=42&wait=25000".
            append(URLEncoder.encode(action, "UTF-8"))
            query.forEach { (key, value) ->
                append('&')
                append(URLEncoder.encode(key, "UTF-8"))
                append('=')
                append(URLEncoder.encode(value, "UTF-8"))
            }
        }
        return (URL(url).openConnection() as HttpURLConnection).apply {
            // The connect timeout is always 15 s; the read timeout comes from each call.
            connectTimeout = 15000
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", DeviceIdentity.userAgent)
            // With a null token no Authorization header is sent.
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
    }
    // ---------- 内部工具 ----------

    internal fun read(connection: HttpURLConnection): JSONObject {
        // Reading responseCode sends the request if it has not gone out yet, so it must come
        // before choosing which stream to read.
        val code = connection.responseCode
        // 非 2xx 时读错误流
        val stream: InputStream? = if (code in 200..299) connection.inputStream else connection.errorStream
        // errorStream can be null when there is no body. A null text then falls through to the
        // parse below and becomes an ApiException. The use call closes the stream either way.
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        // Any body that is not a JSON object, including an empty one, becomes an ApiException.
        // Status 500 and above gets the server-error message, and every other status, even 2xx,
        // gets the no-response message.
        val json = runCatching { JSONObject(text ?: "") }.getOrElse {
            throw ApiException(code, if (code >= 500) "服务器开小差了" else "服务器没有回应")
        }
        // A missing "ok" counts as false, so a well-formed reply must set it explicitly. Failures
        // keep the HTTP code and fall back to a generic message when "error" is blank.
        if (!json.optBoolean("ok")) {
            throw ApiException(code, json.optString("error").ifBlank { "请求没成功" })
        }
        // A missing "data" becomes an empty object, so callers' opt reads return defaults instead
        // of failing.
        return json.optJSONObject("data") ?: JSONObject()
    }

    /**
     * isNull is also true for an absent key, so a missing releasedAt or orderId gives null rather
     * than 0. A blank or missing kind becomes "standard".
     */
    private fun parseSubsidyDraw(json: JSONObject): SubsidyDraw =
        SubsidyDraw(
            json.optLong("drawId"),
            json.optString("plan"),
            json.optString("planLabel"),
            json.optString("kind").ifBlank { "standard" },
            json.optInt("amount"),
            json.optString("subsidyCode"),
            json.optString("status"),
            json.optLong("drawnAt"),
            if (json.isNull("releasedAt")) null else json.optLong("releasedAt"),
            if (json.isNull("orderId")) null else json.optLong("orderId"),
            textOrNull(json, "orderStatus"),
        )

    private fun parseActivityState(data: JSONObject): ActivityState {
        val basic = data.optJSONObject("basic") ?: JSONObject()
        val adv = data.optJSONObject("adv") ?: JSONObject()
        val links = data.optJSONObject("links") ?: JSONObject()
        return ActivityState(
            activityBasicTasks(basic.optJSONArray("tasks")),
            activityGift(basic.optJSONObject("gift")),
            basic.optInt("accum_mp"),
            adv.optBoolean("visible"),
            activityAdvTasks(adv.optJSONArray("tasks")),
            activityGift(adv.optJSONObject("gift")),
            ActivityLinks(links.optString("xhs"), links.optString("douyin"), links.optString("group")),
            data.optInt("claimable"),
            textOrNull(data, "qq"),
        )
    }

    /**
     * Non-object entries and entries without a key are skipped. The remaining entries keep their
     * server order.
     */
    private fun activityBasicTasks(array: JSONArray?): List<ActivityBasicTask> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val key = item.optString("key")
                if (key.isBlank()) continue
                add(
                    ActivityBasicTask(
                        key,
                        item.optString("name"),
                        item.optInt("reward_mp"),
                        item.optBoolean("completed"),
                        item.optBoolean("claimed"),
                    )
                )
            }
        }
    }

    /**
     * Entries without "pf" are dropped, and array order is preserved.
     */
    private fun activityAdvTasks(array: JSONArray?): List<ActivityAdvTask> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val platform = item.optString("pf")
                if (platform.isBlank()) continue
                add(
                    ActivityAdvTask(
                        platform,
                        item.optString("flow"),
                        item.optString("name"),
                        item.optString("sub"),
                        item.optString("label"),
                        textOrNull(item, "acc"),
                        item.optBoolean("verified"),
                        item.optBoolean("claimed"),
                        item.optBoolean("expired"),
                        item.optBoolean("in_group"),
                        item.optBoolean("qq_bound"),
                    )
                )
            }
        }
    }

    /**
     * A null gift yields an empty label and false flags. The == true check turns the nullable read
     * into a plain false.
     */
    private fun activityGift(json: JSONObject?): ActivityGift =
        ActivityGift(
            json?.optString("label") ?: "",
            json?.optBoolean("unlocked") == true,
            json?.optBoolean("claimed") == true,
        )

    private fun parseRelationsPage(data: JSONObject): RelationsPage {
        val array = data.optJSONArray("users") ?: JSONArray()
        val users = buildList<AccountUser> {
            for (i in 0 until array.length()) {
                // getJSONObject throws on a non-object entry, so one bad user fails the whole
                // page, unlike the task lists which skip bad entries. An absent "nextBefore"
                // yields an empty string.
                add(parseUser(array.getJSONObject(i)))
            }
        }
        return RelationsPage(users, data.optString("nextBefore"))
    }

    private fun parseUser(json: JSONObject): AccountUser =
        AccountUser(
            id = json.optLong("id"),
            uid = json.optString("uid"),
            username = json.optString("username"),
            avatar = textOrNull(json, "avatar"),
            createdAt = json.optLong("createdAt"),
            member = json.optBoolean("member"),
            beta = json.optBoolean("beta"),
            developer = json.optBoolean("developer"),
            gender = Gender.fromWire(json.optString("gender")),
            regionPrivacy = json.optString("regionPrivacy", "city").ifBlank { "city" },
            admin = json.optBoolean("isAdmin"),
            email = json.optString("email"),
            locked = json.optBoolean("locked"),
            official = json.optBoolean("official"),
            following = json.optBoolean("following"),
            mutual = json.optBoolean("mutual"),
            postCount = json.optInt("momentCount"),
            followingCount = json.optInt("followingCount"),
            followerCount = json.optInt("followerCount"),
            templateCount = json.optInt("templateCount"),
            creatorLevel = json.optInt("creatorLevel"),
        )

    /**
     * "author" is required, and getJSONObject throws if it is absent. Every other field falls back
     * to a default.
     */
    private fun parsePost(json: JSONObject): CirclePost =
        CirclePost(
            id = json.optLong("id"),
            title = json.optString("title"),
            body = json.optString("body"),
            author = parseUser(json.getJSONObject("author")),
            event = json.optJSONObject("event")?.let(::parseSnapshot),
            tags = stringList(json.optJSONArray("tags")),
            images = stringList(json.optJSONArray("images")),
            region = json.optString("region"),
            liked = json.optBoolean("liked"),
            likeCount = json.optInt("likeCount"),
            commentCount = json.optInt("commentCount"),
            createdAt = json.optLong("createdAt"),
            editedAt = json.optLong("editedAt"),
            views = json.optInt("views"),
            pinned = json.optBoolean("pinned"),
            featured = json.optBoolean("featured"),
            hot = json.optBoolean("hot"),
            blocks = decodeBlocks(json.opt("blocks")),
            blockImages = blockImageMap(json.optJSONArray("blockImages")),
            htmlReport = parseHtmlReport(json.optJSONObject("htmlReport")),
        )

    /** name -> url */
    private fun blockImageMap(array: JSONArray?): Map<String, String> {
        if (array == null) return emptyMap()
        val out = mutableMapOf<String, String>()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val name = o.optString("name")
            val url = o.optString("url")
            // Pairs missing a name or url are skipped. For a repeated name, the later url wins.
            if (name.isNotBlank() && url.isNotBlank()) out[name] = url
        }
        return out
    }

    /**
     * parentId is null when the key is absent or JSON null, never 0. "author" is required.
     */
    private fun parseComment(json: JSONObject): CircleComment =
        CircleComment(
            id = json.optLong("id"),
            body = json.optString("body"),
            author = parseUser(json.getJSONObject("author")),
            createdAt = json.optLong("createdAt"),
            parentId = json.optLong("parentId").takeUnless { json.isNull("parentId") },
            region = json.optString("region"),
            liked = json.optBoolean("liked"),
            likeCount = json.optInt("likeCount"),
            reactions = parseReactions(json.optJSONArray("reactions")),
            edited = json.optBoolean("edited"),
        )

    /**
     * postThumb is null when absent, null or blank. commentBody is null only when absent or null,
     * so it may be an empty string.
     */
    private fun parseInteraction(json: JSONObject): InteractionItem =
        InteractionItem(
            id = json.optLong("id"),
            kind = json.optString("kind"),
            createdAt = json.optLong("createdAt"),
            unread = json.optBoolean("unread"),
            actor = parseUser(json.getJSONObject("actor")),
            postId = json.optLong("postId"),
            postTitle = json.optString("postTitle"),
            postThumb = if (json.isNull("postThumb")) null else json.optString("postThumb").takeIf { it.isNotBlank() },
            commentBody = if (json.isNull("commentBody")) null else json.optString("commentBody"),
        )

    private fun parseNoticeSummary(json: JSONObject): NoticeSummary =
        NoticeSummary(
            unread = json.optInt("unread"),
            total = json.optInt("total"),
            lastId = json.optLong("lastId"),
            lastTitle = json.optString("lastTitle"),
            lastAt = json.optLong("lastAt"),
        )

    private fun parseInteractionSummary(json: JSONObject): InteractionSummary =
        InteractionSummary(
            unread = json.optInt("unread"),
            total = json.optInt("total"),
            lastText = json.optString("lastText"),
            lastAt = json.optLong("lastAt"),
        )

    private fun parseMessage(json: JSONObject): ChatMessage {
        val id = json.optLong("id")
        // A postId that is absent, zero or negative means the message quotes no post.
        val postId = json.optLong("postId", 0L)
        // 正文（若有）优先；没有再兼容旧版 sticker 渲染。
        val text = json.optString("body").ifBlank {
            textOrNull(json, "sticker")?.let { LegacyStickerGlyphs[it] } ?: ""
        }
        // 引用的帖子：服务端下发时解析成结构化 post，没有或解析失败就是 null。
        val quotedPost = json.optJSONObject("post")?.let {
            // A malformed post, for example one without "author", is dropped here so the message
            // itself still parses.
            runCatching { parsePost(it) }.getOrNull()
        }
        // localId is derived from the server id, so id 42 gives "s42".
        return ChatMessage(
            id = id,
            localId = "s$id",
            fromId = json.optLong("fromId"),
            toId = json.optLong("toId"),
            body = text,
            createdAt = json.optLong("createdAt"),
            read = json.optBoolean("read"),
            postId = postId.takeIf { it > 0 },
            post = quotedPost,
            recalled = json.optBoolean("recalled"),
            image = textOrNull(json, "image"),
            images = stringList(json.optJSONArray("images")),
            moment = json.optJSONObject("moment")?.let {
                // Same rule as the quoted post: a moment that fails to parse becomes null.
                runCatching { parseMoment(it) }.getOrNull()
            },
            reactions = parseMessageReactions(json.optJSONArray("reactions")),
            bgShare = json.optJSONObject("bgShare")?.let(::parseBgShare),
        )
    }

    private fun parseBgShare(json: JSONObject): ChatBgShare =
        ChatBgShare(
            id = json.optLong("id"),
            messageId = json.optLong("messageId"),
            fromId = json.optLong("fromId"),
            toId = json.optLong("toId"),
            status = json.optString("status"),
            imageName = json.optString("imageName"),
            image = json.optString("image"),
            createdAt = json.optLong("createdAt"),
            updatedAt = json.optLong("updatedAt"),
        )

    // Private helpers that read chat, event and recurrence data from JSON
    // and write event and moment data back to JSON.

    // A blank bgValue becomes "0", and a missing clearedBefore reads as 0.
    private fun parseThreadPrefs(json: JSONObject): ChatThreadPrefs = ChatThreadPrefs(
        muted = json.optBoolean("muted"),
        pinned = json.optBoolean("pinned"),
        bgKind = ChatBgKind.fromWire(json.optString("bgKind")),
        bgValue = json.optString("bgValue").ifBlank { "0" },
        bgUrl = json.optString("bgUrl"),
        immersive = json.optBoolean("immersive"),
        clearedBefore = json.optLong("clearedBefore"),
    )

    // Entries that are not objects or have a blank emoji are skipped; a missing count reads as 0.
    private fun parseReactions(array: JSONArray?): List<CommentReaction> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val r = array.optJSONObject(i) ?: continue
                val emoji = r.optString("emoji").takeIf { it.isNotBlank() } ?: continue
                add(
                    CommentReaction(
                        emoji = emoji,
                        count = r.optInt("count"),
                        mine = r.optBoolean("mine"),
                    )
                )
            }
        }
    }

    // Blank entries are dropped, so the result can be shorter than the array.
    private fun stringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                array.optString(i).takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }

    // Blur defaults to 40 when absent and is clamped to 0..100. templateId is cut to 32
    // characters, and blank font or layout fall back to "serif" and "hero".
    private fun parseSnapshot(json: JSONObject): EventSnapshot {
        val palette = json.optJSONObject("palette")
        return EventSnapshot(
            title = json.optString("title"),
            mode = EventMode.fromWire(json.optString("mode")),
            targetAt = json.optLong("targetAt"),
            allDay = json.optBoolean("allDay"),
            palette = Palette(
                colorOr(palette, "background", "#f3efe6"),
                colorOr(palette, "ink", "#171512"),
                colorOr(palette, "muted", "#8f887b"),
                colorOr(palette, "accent", "#b8452f"),
                colorOr(palette, "line", "#ded7c9"),
            ),
            font = json.optString("font").ifBlank { "serif" },
            layout = json.optString("layout").ifBlank { "hero" },
            timezone = json.optString("timezone"),
            recurrence = json.optJSONObject("recurrence")?.let { parseRecurrence(it) },
            cardPhoto = cardPhotoName(json.textOrNull("cardPhoto")),
            cardAsCard = json.optBoolean("cardAsCard"),
            cardPhotoBlur = json.optInt("cardPhotoBlur", PHOTO_BLUR_DEFAULT).coerceIn(0, 100),
            templateId = json.optString("templateId").take(32),
        )
    }

    // 卡片照片名：只放行符合 CARD_PHOTO_NAME 的规范名，绝不把路径片段（目录穿越）原样落库。
    private fun cardPhotoName(value: String?): String? =
        value?.takeIf { CARD_PHOTO_NAME.matches(it) }

    // The interval is clamped to 1..365, so a missing value or 0 becomes 1, and 1000 becomes 365.
    // Weekdays outside 1..7 are dropped, including non-numbers, which optInt reads as 0. An until
    // of 0 or less, or a missing one, becomes null.
    private fun parseRecurrence(json: JSONObject) = Recurrence(
        freq = json.optString("freq").ifBlank { "weekly" },
        interval = json.optInt("interval", 1).coerceIn(1, 365),
        byWeekday = json.optJSONArray("byWeekday")?.let { array ->
            buildList { for (i in 0 until array.length()) array.optInt(i).takeIf { it in 1..7 }?.let(::add) }
        } ?: emptyList(),
        until = json.optLong("until").takeIf { it > 0 },
    )

    private fun snapshotJson(event: EventSnapshot): JSONObject = JSONObject()
        .put("title", event.title)
        .put("mode", event.mode.wire)
        .put("targetAt", event.targetAt)
        .put("allDay", event.allDay)
        .put("timezone", event.timezone)
        .put(
            "palette",
            JSONObject()
                .put("background", event.palette.background)
                .put("ink", event.palette.ink)
                .put("muted", event.palette.muted)
                .put("accent", event.palette.accent)
                .put("line", event.palette.line),
        )
        .put("font", event.font)
        .put("layout", event.layout)
        .put("cardAsCard", event.cardAsCard)
        .put("cardPhotoBlur", event.cardPhotoBlur)
        .put("templateId", event.templateId)
        .apply {
            event.cardPhoto?.let { put("cardPhoto", it) } // 只传文件名
            // until is written as JSONObject.NULL because putting a Kotlin null removes the key.
            // The recurrence object always carries all four fields.
            event.recurrence?.let { recurrence ->
                put(
                    "recurrence",
                    JSONObject()
                        .put("freq", recurrence.freq)
                        .put("interval", recurrence.interval)
                        .put("byWeekday", JSONArray(recurrence.byWeekday))
                        .put("until", recurrence.until ?: JSONObject.NULL),
                )
            }
        }

    // Only a 7-character value starting with '#' is kept, e.g. "#b8452f"; "#fff", "red" or a
    // missing palette object fall back. Hex digits are not checked.
    private fun colorOr(json: JSONObject?, key: String, fallback: String): String =
        json?.optString(key)?.takeIf { it.length == 7 && it.startsWith("#") } ?: fallback

    // 事件时刻：此处只解析字段。
    private fun parseMoment(json: JSONObject) = ChatMoment(
        title = json.optString("title"),
        targetAt = json.optLong("targetAt"),
        mode = EventMode.fromWire(json.optString("mode")),
        allDay = json.optBoolean("allDay"),
        timezone = json.optString("timezone"),
        recurrence = json.optJSONObject("recurrence")?.let { parseRecurrence(it) },
    )

    // 事件时刻负载。
    private fun momentPayload(moment: ChatMoment): JSONObject = JSONObject()
        .put("title", moment.title)
        .put("targetAt", moment.targetAt)
        .put("mode", moment.mode.wire)
        .put("allDay", moment.allDay)
        .put("timezone", moment.timezone)
        .apply {
            // This writes the same recurrence shape as snapshotJson, so parseRecurrence reads
            // both.
            moment.recurrence?.let { recurrence ->
                put(
                    "recurrence",
                    JSONObject()
                        .put("freq", recurrence.freq)
                        .put("interval", recurrence.interval)
                        .put("byWeekday", JSONArray(recurrence.byWeekday))
                        .put("until", recurrence.until ?: JSONObject.NULL),
                )
            }
        }

    // A missing key and an explicit JSON null both give null here, so the literal text "null" that
    // optString would return never reaches callers; blank strings also become null.
    private fun JSONObject.textOrNull(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    @JvmName("textOrNullOf") private fun textOrNull(json: JSONObject, key: String): String? = json.textOrNull(key)
}

private object HttpMethod {
    const val Post = "POST"
}
