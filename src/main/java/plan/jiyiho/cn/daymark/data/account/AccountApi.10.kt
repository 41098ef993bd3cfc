package plan.jiyiho.cn.daymark.data.account

import java.io.InputStream
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.ChatBgShare
import plan.jiyiho.cn.daymark.domain.ChatMessage
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.Gender
import plan.jiyiho.cn.daymark.domain.InteractionItem
import plan.jiyiho.cn.daymark.domain.InteractionSummary
import plan.jiyiho.cn.daymark.domain.NoticeSummary
import plan.jiyiho.cn.daymark.domain.SubsidyDraw
import plan.jiyiho.cn.daymark.domain.decodeBlocks
import plan.jiyiho.cn.daymark.domain.parseHtmlReport

class AccountApi {
    // 兼容早期占位贴纸 id：旧消息只存 id，这里还原成对应字符。
    private val LegacyStickerGlyphs: Map<String, String> = emptyMap()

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
            avatarKey = textOrNull(json, "avatar"),
            createdAt = json.optLong("createdAt"),
            isMember = json.optBoolean("member"),
            isTester = json.optBoolean("beta"),
            isDeveloper = json.optBoolean("developer"),
            gender = Gender.fromWire(json.optString("gender")),
            locationPrivacy = json.optString("regionPrivacy", "city").ifBlank { "city" },
            hasPin = json.optBoolean("isAdmin"),
            email = json.optString("email"),
            isLocked = json.optBoolean("locked"),
            isOfficial = json.optBoolean("official"),
            isFollowing = json.optBoolean("following"),
            isMutual = json.optBoolean("mutual"),
            momentCount = json.optInt("momentCount"),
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
            eventSnapshot = json.optJSONObject("event")?.let(::parseSnapshot),
            tags = stringList(json.optJSONArray("tags")),
            images = stringList(json.optJSONArray("images")),
            region = json.optString("region"),
            isLikedByMe = json.optBoolean("liked"),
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
            isLikedByMe = json.optBoolean("liked"),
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
            isUnread = json.optBoolean("unread"),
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
        // clientKey is derived from the server id, so id 42 gives "s42".
        return ChatMessage(
            id = id,
            clientKey = "s$id",
            fromId = json.optLong("fromId"),
            toId = json.optLong("toId"),
            text = text,
            createdAt = json.optLong("createdAt"),
            isRead = json.optBoolean("read"),
            quotedPostId = postId.takeIf { it > 0 },
            quotedPost = quotedPost,
            isRecalled = json.optBoolean("recalled"),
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

}
