/*
 * Converts events between the domain model and database rows. toValues flattens a DaymarkEvent
 * into ContentValues, storing booleans as 1 or 0 and the recurrence and template config as JSON
 * text. fromCursor rebuilds an event from a row, using defaults for absent or null columns. The
 * encode and decode pairs are shared by both paths, so stored JSON round-trips. The decoders
 * return null on malformed text instead of throwing, and callers fall back to defaults.
 */
package plan.jiyiho.cn.daymark.data

import android.content.ContentValues
import android.database.Cursor

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.EventMode
import plan.jiyiho.cn.daymark.domain.PHOTO_BLUR_DEFAULT
import plan.jiyiho.cn.daymark.domain.Palette
import plan.jiyiho.cn.daymark.domain.Recurrence
import plan.jiyiho.cn.daymark.domain.TemplateConfig

internal object EventMapper {
    fun toValues(event: DaymarkEvent): ContentValues =
        ContentValues().apply {
            put("id", event.id)
            put("title", event.title)
            put("mode", event.mode.wire)
            put("target_at", event.targetAt)
            put("timezone", event.timezone)
            put("all_day", if (event.allDay) 1 else 0)
            // A missing recurrence is written as SQL null, which fromCursor reads back as no
            // recurrence.
            put("recurrence_json", event.recurrence?.let(::encodeRecurrence)?.toString())
            put("template_id", event.templateId)
            put("template_config_json", encodeConfig(event.templateConfig).toString())
            put("cover_media_id", event.coverMediaId)
            put("cover_as_card", if (event.coverAsCard) 1 else 0)
            // Blur is clamped to 0..100 here and again in fromCursor, so an out-of-range value
            // from either side ends up in range; for example, 140 is stored as 100.
            put("page_photo_blur", event.pagePhotoBlur.coerceIn(0, 100))
            put("card_photo_blur", event.cardPhotoBlur.coerceIn(0, 100))
            put("notes", event.notes)
            put("remind_days", event.remindDays)
            put("pinned", if (event.pinned) 1 else 0)
            put("sort_order", event.sortOrder)
            put("created_at", event.createdAt)
            put("updated_at", event.updatedAt)
            put("deleted_at", event.deletedAt)
            put("remote_id", event.remoteId)
            put("sync_state", event.syncState)
        }

    /**
     * Each column helper returns null both when the column is missing from the projection and when
     * it holds null, so these defaults cover both cases. For example, a row without mode becomes
     * countdown and a row without remind_days gets -1. When template_config_json is absent or
     * fails to parse, fallbackConfig is built from template_id instead.
     */
    fun fromCursor(cursor: Cursor): DaymarkEvent =
        DaymarkEvent(
            id = cursor.string("id").orEmpty(),
            title = cursor.string("title").orEmpty(),
            mode = EventMode.fromWire(cursor.string("mode") ?: "countdown"),
            targetAt = cursor.long_("target_at") ?: 0L,
            timezone = cursor.string("timezone") ?: "Asia/Shanghai",
            allDay = cursor.int_("all_day") == 1,
            recurrence = cursor.string("recurrence_json")?.let(::decodeRecurrence),
            templateId = cursor.string("template_id").orEmpty(),
            templateConfig = cursor.string("template_config_json")?.let(::decodeConfig) ?: fallbackConfig(cursor.string("template_id").orEmpty()),
            coverMediaId = cursor.string("cover_media_id"),
            coverAsCard = cursor.int_("cover_as_card") == 1,
            pagePhotoBlur = (cursor.int_("page_photo_blur") ?: PHOTO_BLUR_DEFAULT).coerceIn(0, 100),
            cardPhotoBlur = (cursor.int_("card_photo_blur") ?: PHOTO_BLUR_DEFAULT).coerceIn(0, 100),
            notes = cursor.string("notes").orEmpty(),
            remindDays = cursor.int_("remind_days") ?: -1,
            pinned = cursor.int_("pinned") == 1,
            sortOrder = cursor.double_("sort_order") ?: 0.0,
            createdAt = cursor.long_("created_at") ?: 0L,
            updatedAt = cursor.long_("updated_at") ?: 0L,
            deletedAt = cursor.long_("deleted_at"),
            remoteId = cursor.string("remote_id"),
            syncState = cursor.string("sync_state") ?: "local",
        )

    /**
     * The palette is nested as its own object, and fontScale is written as a double that
     * decodeConfig narrows back to Float.
     */
    fun encodeConfig(config: TemplateConfig): JSONObject =
        JSONObject().apply {
            put("templateId", config.templateId)
            put(
                "palette",
                JSONObject().apply {
                    put("background", config.palette.background)
                    put("ink", config.palette.ink)
                    put("muted", config.palette.muted)
                    put("accent", config.palette.accent)
                    put("line", config.palette.line)
                },
            )
            put("font", config.font)
            put("layout", config.layout)
            put("fontScale", config.fontScale.toDouble())
            put("showSeconds", config.showSeconds)
            put("dateFull", config.dateFull)
            put("bandTitle", config.bandTitle)
            // The card key is written only when there are card rows, so an empty card list leaves
            // no key at all.
            if (config.card.isNotEmpty()) put("card", TemplateCatalog.cardJson(config.card))
        }

    /**
     * runCatching turns any parse failure into null, which fromCursor replaces with
     * fallbackConfig. A missing palette object becomes an empty one, so every colour takes its
     * default. Missing scalar keys also take defaults: serif font, hero layout, scale 1.0, and
     * seconds and full date shown.
     */
    fun decodeConfig(raw: String): TemplateConfig? =
        runCatching {
            val json = JSONObject(raw)
            val palette = json.optJSONObject("palette") ?: JSONObject()
            val card = TemplateCatalog.cardRows(json.optJSONArray("card"))
            TemplateConfig(
                templateId = json.optString("templateId"),
                palette =
                    Palette(
                        background = palette.optString("background", "#FAF8F2"),
                        ink = palette.optString("ink", "#171512"),
                        muted = palette.optString("muted", "#8F887B"),
                        accent = palette.optString("accent", "#B8452F"),
                        line = palette.optString("line", "#DED7C9"),
                    ),
                font = json.optString("font", "serif"),
                layout = json.optString("layout", "hero"),
                fontScale = json.optDouble("fontScale", 1.0).toFloat(),
                showSeconds = json.optBoolean("showSeconds", true),
                dateFull = json.optBoolean("dateFull", true),
                // Without a stored flag, derive it from the card rows: a "dir" band and no "name" row.
                bandTitle =
                    if (json.has("bandTitle")) json.optBoolean("bandTitle")
                    else card.any { it.t == "band" && it.x == "dir" } && card.none { it.t == "name" },
                card = card,
            )
        }.getOrNull()

    fun encodeRecurrence(rule: Recurrence): JSONObject =
        JSONObject().apply {
            put("freq", rule.freq)
            put("interval", rule.interval)
            put("byWeekday", JSONArray(rule.byWeekday))
            // A null until is written as an explicit JSON null rather than omitted;
            // decodeRecurrence's isNull check treats absent and JSON null alike as no end.
            rule.until?.let { put("until", it) } ?: put("until", JSONObject.NULL)
        }

    fun decodeRecurrence(raw: String): Recurrence? =
        runCatching {
            val json = JSONObject(raw)
            val weekdays = mutableListOf<Int>()
            val array = json.optJSONArray("byWeekday")
            if (array != null) {
                for (index in 0 until array.length()) {
                    // Entries outside 1..7 are dropped, including non-numeric ones, which optInt
                    // turns into 0. For example, [1, 9, "x", 7] yields [1, 7].
                    array.optInt(index, 0).takeIf { it in 1..7 }?.let(weekdays::add)
                }
            }

            Recurrence(
                freq = json.optString("freq", "weekly"),
                interval = max(1, json.optInt("interval", 1)),
                byWeekday = weekdays,
                until = if (json.isNull("until")) null else json.optLong("until"),
            )
        }.getOrNull()

    /**
     * Used only when the stored config is missing or unreadable; every field except templateId and
     * palette takes the TemplateConfig constructor default.
     */
    private fun fallbackConfig(templateId: String): TemplateConfig =
        TemplateConfig(
            templateId = templateId,
            palette = Palette("#FAF8F2", "#171512", "#8F887B", "#B8452F", "#DED7C9"),
        )
}
