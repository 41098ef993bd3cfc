package plan.jiyiho.cn.daymark.data.account

import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.domain.Conversation
import plan.jiyiho.cn.daymark.domain.InteractionPage
import plan.jiyiho.cn.daymark.domain.InteractionSummary
import plan.jiyiho.cn.daymark.domain.NoticePage
import plan.jiyiho.cn.daymark.domain.NoticeSummary
import plan.jiyiho.cn.daymark.domain.SystemNotice

class AccountApi {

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
                // When "lastId" is absent, clearedAt falls back to the last message's id.
                add(
                    Conversation(
                        peer = parseUser(o.getJSONObject("user")),
                        lastMessage = msg,
                        unreadCount = o.optInt("unread"),
                        muted = o.optBoolean("muted"),
                        pinned = o.optBoolean("pinned"),
                        cleared = o.optBoolean("cleared"),
                        clearedAt = o.optLong("lastId", msg.id),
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
        val r = request("messages", token = token, query = params)
        val arr = r.optJSONArray("messages") ?: JSONArray()
        val list = buildList(arr.length()) {
            for (i in 0 until arr.length()) add(parseMessage(arr.getJSONObject(i)))
        }
        // A missing "user" object throws. nextBefore defaults to 0, so passing it back as `before`
        // sends no cursor.
        return MessagePage(
            peer = parseUser(r.getJSONObject("user")),
            messages = list,
            nextBefore = r.optLong("nextBefore", 0L),
            unreadCount = r.optInt("unread"),
            prefs = r.optJSONObject("prefs")?.let(::parseThreadPrefs) ?: ChatThreadPrefs(),
            share = r.optJSONObject("share")?.let(::parseBgShare),
        )
    }

    suspend fun threadInfo(token: String, peerId: Long): ThreadInfo {
        val r = request(
            "thread_prefs",
            token = token,
            query = mapOf("with" to peerId.toString()),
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
        // Without "prefs" in the reply, defaults are used. unreadCount is 0 when "unread" is
        // absent.
        val prefs = r.optJSONObject("prefs")?.let(::parseThreadPrefs) ?: ChatThreadPrefs()
        return ClearResult(prefs = prefs, unreadCount = r.optInt("unread"))
    }

}
