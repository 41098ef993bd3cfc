package plan.jiyiho.cn.daymark.data.account

import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatMoment
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.domain.CommentReaction
import plan.jiyiho.cn.daymark.domain.EventMode
import plan.jiyiho.cn.daymark.domain.EventSnapshot
import plan.jiyiho.cn.daymark.domain.Palette
import plan.jiyiho.cn.daymark.domain.Recurrence

// Private helpers that read chat, event and recurrence data from JSON
// and write event and moment data back to JSON.
class AccountApi(
    private val baseUrlProvider: () -> String = { BuildConfig.PLAN_API_BASE_URL },
    private val transport: AccountTransport? = null,
) {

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
            cardPhotoBlur = json.optInt("cardPhotoBlur", 40).coerceIn(0, 100),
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
}
