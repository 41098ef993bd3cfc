/*
 * Turns template definitions into Template objects and back. Bundled templates are read once from
 * the templates.json asset and kept in a process-wide cache. Market templates from the server are
 * first merged into one JSON object and then go through the same fromJson path as bundled ones.
 * fromJson fills every absent field with a fixed default, so both sources yield complete
 * Templates. toJson and cardJson write a Template back into the same key layout that fromJson
 * reads.
 */
package plan.jiyiho.cn.daymark.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.MarketTemplate
import plan.jiyiho.cn.daymark.domain.Palette
import plan.jiyiho.cn.daymark.domain.Template
import plan.jiyiho.cn.daymark.domain.TemplateAllows
import plan.jiyiho.cn.daymark.domain.TemplateCardRow
import plan.jiyiho.cn.daymark.domain.TemplateCardRules
import plan.jiyiho.cn.daymark.domain.TemplateDateStyles

object TemplateCatalog {

    @Volatile private var cache: List<Template>? = null

    /**
     * Double-checked locking: the volatile read skips the lock once loaded, and the second check
     * inside synchronized stops two threads from both parsing. A failed parse stores an empty
     * list, which is non-null, so the asset is not retried for the rest of the process.
     */
    fun all(context: Context): List<Template> =
        cache ?: synchronized(this) { cache ?: parse(context).also { cache = it } }

    /**
     * Linear scan over the cached list; if ids repeat, the first entry in asset order wins.
     */
    fun byId(context: Context, id: String): Template? = all(context).find { it.id == id }

    /**
     * Builds the JSON in layers. Keys from config.source are copied first. Non-empty config
     * layout, font and description then overwrite them. A palette inside source beats
     * config.palette. After parsing, the copy overrides id, name, group and layout. Example:
     * template.layout "" and config.layout "grid" gives "grid"; both blank gives "hero".
     */
    fun fromServer(template: MarketTemplate): Template {
        val raw = JSONObject()
        template.config.source?.let { source ->
            val keys = source.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                raw.put(key, source.opt(key))
            }
        }
        if (template.config.layout.isNotEmpty()) raw.put("layout", template.config.layout)
        if (template.config.font.isNotEmpty()) raw.put("font", template.config.font)
        if (template.config.description.isNotEmpty()) raw.put("description", template.config.description)
        // config.palette is turned into JSON only when source carries no palette object of its
        // own.
        val palette = raw.optJSONObject("palette")
            ?: template.config.palette?.let {
                JSONObject()
                    .put("background", it.background)
                    .put("ink", it.ink)
                    .put("muted", it.muted)
                    .put("accent", it.accent)
                    .put("line", it.line)
            }
        if (palette != null) raw.put("palette", palette)
        // displayId and title are only fallbacks here; the copy below replaces id and name anyway,
        // even when source held its own.
        val base = fromJson(raw, template.displayId, template.title)
        return base.copy(
            id = template.displayId,
            name = template.title.ifBlank { "未命名" },
            group = template.groupKey.ifBlank { "minimal" },
            layout = template.layout.ifBlank { template.config.layout }.ifBlank { "hero" },
        )
    }

    /** Reads the bundled templates; any read or parse failure yields an empty list. */
    private fun parse(context: Context): List<Template> = runCatching {
        val text = context.assets.open("templates.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        val arr = JSONObject(text).getJSONArray("templates")
        List(arr.length()) {
            val item = arr.getJSONObject(it)
            // getString throws when an entry lacks id or name, and getJSONObject throws on a
            // non-object entry; either one makes the whole list empty, not just that item.
            fromJson(item, item.getString("id"), item.getString("name"))
        }
    }.getOrElse { emptyList() }

    /**
     * Every key is optional. The fallbacks apply only when id or name is absent. Palette colours
     * default to fixed hex values, and each allows flag defaults to true when the key or the whole
     * object is missing.
     */
    fun fromJson(item: JSONObject, fallbackId: String = "", fallbackName: String = ""): Template {
        val palette = item.optJSONObject("palette") ?: JSONObject()
        val allows = item.optJSONObject("allows")
        val modesArr = item.optJSONArray("modes")
        val modes: List<String> = if (modesArr != null)
            // optString turns non-string entries into their string form, so [1, "a"] becomes ["1",
            // "a"].
            List(modesArr.length()) { modesArr.optString(it) } else emptyList()
        return Template(
            id = item.optString("id", fallbackId),
            name = item.optString("name", fallbackName),
            group = item.optString("group", "minimal"),
            layout = item.optString("layout", "hero"),
            font = item.optString("font", "serif"),
            palette = Palette(
                background = palette.optString("background", "#FAF8F2"),
                ink = palette.optString("ink", "#171512"),
                muted = palette.optString("muted", "#8F887B"),
                accent = palette.optString("accent", "#B8452F"),
                line = palette.optString("line", "#DED7C9"),
            ),
            description = item.optString("description", ""),
            modes = modes,
            allows = TemplateAllows(
                accent = allows?.optBoolean("accent", true) ?: true,
                background = allows?.optBoolean("background", true) ?: true,
                showSeconds = allows?.optBoolean("showSeconds", true) ?: true,
                cover = allows?.optBoolean("cover", true) ?: true,
                fontScale = allows?.optBoolean("fontScale", true) ?: true,
                date = allows?.optBoolean("date", true) ?: true,
                title = allows?.optBoolean("title", true) ?: true,
            ),
            card = cardRows(item.optJSONArray("card")),
            dateStyle = TemplateDateStyles.normalize(item.optString("date")),
        )
    }

    /** Parses card rows, skipping entries that are not JSON objects. */
    internal fun cardRows(arr: JSONArray?): List<TemplateCardRow> {
        if (arr == null) return emptyList()
        return TemplateCardRules.normalize(
            List(arr.length()) { index ->
                val row = arr.optJSONObject(index) ?: return@List null
                TemplateCardRow(
                    t = row.optString("t"),
                    s = row.optString("s", "md"),
                    a = row.optString("a", "start"),
                    x = row.optString("x"),
                    b = asFlag(row.opt("b")),
                    d = asFlag(row.opt("d")),
                    f = asFlag(row.opt("f")),
                )
            }.filterNotNull(),
        )
    }

    /**
     * Accepts several JSON encodings for a flag. true, 1, "1" and "TRUE" read as true. 0.5
     * truncates to 0 and reads as false. "yes", null or a missing key also read as false.
     */
    private fun asFlag(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "1" || value.equals("true", true)
        else -> false
    }

    /**
     * Writes every key that fromJson reads, with palette and allows spelled out in full rather
     * than left to defaults.
     */
    fun toJson(template: Template): JSONObject = JSONObject().apply {
        put("id", template.id)
        put("name", template.name)
        put("group", template.group)
        put("layout", template.layout)
        put("font", template.font)
        // An empty description is left out, and fromJson reads the missing key back as an empty
        // string.
        if (template.description.isNotEmpty()) put("description", template.description)
        put("modes", JSONArray(template.modes))
        put("palette", JSONObject()
            .put("background", template.palette.background)
            .put("ink", template.palette.ink)
            .put("muted", template.palette.muted)
            .put("accent", template.palette.accent)
            .put("line", template.palette.line))
        put("allows", JSONObject()
            .put("accent", template.allows.accent)
            .put("background", template.allows.background)
            .put("showSeconds", template.allows.showSeconds)
            .put("cover", template.allows.cover)
            .put("fontScale", template.allows.fontScale)
            .put("date", template.allows.date)
            .put("title", template.allows.title))
        // Only the "md" style is written; any other style is omitted and comes back through
        // normalize as an empty string.
        if (template.dateStyle == "md") put("date", "md")
        put("card", cardJson(template.card))
    }

    internal fun cardJson(rows: List<TemplateCardRow>): JSONArray = JSONArray().apply {
        rows.forEach { row ->
            put(JSONObject()
                .put("t", row.t)
                .put("s", row.s)
                .put("a", row.a)
                .apply {
                    // Optional keys are written only when set; the missing x, b, d and f read back
                    // as an empty string and false, matching these values.
                    if (row.x.isNotEmpty()) put("x", row.x)
                    if (row.b) put("b", true)
                    if (row.d) put("d", true)
                    if (row.f) put("f", true)
                })
        }
    }
}
