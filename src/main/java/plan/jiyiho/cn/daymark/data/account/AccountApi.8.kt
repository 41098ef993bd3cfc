package plan.jiyiho.cn.daymark.data.account

import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.ChatBgShare
import plan.jiyiho.cn.daymark.domain.ChatMessage
import plan.jiyiho.cn.daymark.domain.ChatMoment
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.domain.InteractionSummary
import plan.jiyiho.cn.daymark.domain.NoticeSummary

class AccountApi {
    suspend fun sync(
        token: String,
        postAfter: Long,
        msgAfter: Long,
        readAfter: Long,
        includePosts: Boolean = true,
        waitMs: Int = 0,
        readTimeoutMs: Int = 20000,
        interactionAfter: Long = 0,
        noticeAfter: Long = 0,
    ): SyncDelta {
        val params = mutableMapOf(
            "post_after" to postAfter.toString(),
            "msg_after" to msgAfter.toString(),
            "read_after" to readAfter.toString(),
        )
        // With no_posts, the interaction and notice cursors are not sent, yet nextInteractionId
        // below still falls back to interactionAfter.
        if (!includePosts) {
            params["no_posts"] = "1"
        } else {
            params["interaction_after"] = interactionAfter.toString()
            params["notice_after"] = noticeAfter.toString()
        }
        // Zero or negative waitMs sends no "wait" parameter.
        if (waitMs > 0) params["wait"] = waitMs.toString()
        val json = request(
            "sync",
            token = token,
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
        val nextPostId = json.optLong("nextPostId", postAfter)
        val nextMsgId = json.optLong("nextMsgId", msgAfter)
        val nextReadAt = json.optLong("nextReadAt", readAfter)
        // Defaults to 0 when the response has no "unread".
        val unread = json.optInt("unread")
        val nextInteractionId = json.optLong("nextInteractionId", interactionAfter)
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

}
