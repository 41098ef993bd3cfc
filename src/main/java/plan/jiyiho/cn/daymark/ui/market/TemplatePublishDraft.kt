/*
 * Keeps the editable, Compose-observed fields of a template being published, and converts between
 * a template's config JSON and a TemplateConfigForm. parseTemplateConfig fills a form from JSON,
 * supplying defaults for missing values. mergeTemplateConfig writes the form back onto a base JSON
 * and keeps keys the form does not cover. withLayout and withCard each patch one key.
 * cardRowsFromJson decodes card rows and skips invalid entries. The draft's chooseLayout uses
 * withLayout so that configJson keeps the same layout as the layout field.
 */
package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.collections.first
import plan.jiyiho.cn.daymark.domain.TemplateCardRow
import plan.jiyiho.cn.daymark.domain.TemplateGroups
import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.data.account.cardRowsToJson

class TemplatePublishDraft {
  var title by mutableStateOf("")
  var groupKey by mutableStateOf(TemplateGroups.order.first())
  var layout by mutableStateOf("hero")
  var access by mutableStateOf("free")
  var trialDays by mutableStateOf("")
  var price by mutableStateOf("")
  var memberFree by mutableStateOf(false)
  var configJson by mutableStateOf("")
  var cardJson by mutableStateOf("")
  var cardHtml by mutableStateOf("")
  var card by mutableStateOf<List<TemplateCardRow>>(emptyList())
  var subscribeDays by mutableStateOf("")

  /**
   * When configJson is blank, only the field changes and no config is created. When configJson is
   * not valid JSON, withLayout hands it back unchanged.
   */
  fun chooseLayout(value: String) {
    layout = value
    if (configJson.isNotBlank()) {
      configJson = withLayout(configJson, value)
    }
  }

  /**
   * Sets the same values as the property initialisers. A new field needs a default in both places,
   * or reset will leave stale input behind.
   */
  fun reset() {
    title = ""
    groupKey = TemplateGroups.order.first()
    layout = "hero"
    access = "free"
    trialDays = ""
    price = ""
    memberFree = false
    configJson = ""
    cardJson = ""
    cardHtml = ""
    card = emptyList()
    subscribeDays = ""
  }
}

/**
 * Malformed or blank JSON is read as an empty object, so every field takes its default. The allow
 * flags default to true. For example, {"date":"x"} gives dateStyle "ymd", because only the exact
 * value "md" is kept.
 */
fun parseTemplateConfig(json: String, into: TemplateConfigForm = TemplateConfigForm()): TemplateConfigForm {
    val root = runCatching { JSONObject(json) }.getOrDefault(JSONObject())
    val palette = root.optJSONObject("palette")
    val allows = root.optJSONObject("allows")
    into.description = root.optString("description")
    into.font = root.optString("font").ifBlank { "serif" }
    into.background = palette?.optString("background").orEmpty().ifBlank { "#FAF8F2" }
    into.ink = palette?.optString("ink").orEmpty().ifBlank { "#171512" }
    into.muted = palette?.optString("muted").orEmpty().ifBlank { "#8F887B" }
    into.accent = palette?.optString("accent").orEmpty().ifBlank { "#B8452F" }
    into.line = palette?.optString("line").orEmpty().ifBlank { "#DED7C9" }
    into.allowFontScale = allows?.optBoolean("fontScale", true) ?: true
    into.allowSeconds = allows?.optBoolean("showSeconds", true) ?: true
    into.allowAccent = allows?.optBoolean("accent", true) ?: true
    into.allowBackground = allows?.optBoolean("background", true) ?: true
    into.allowDate = allows?.optBoolean("date", true) ?: true
    into.allowTitle = allows?.optBoolean("title", true) ?: true
    into.dateStyle = if (root.optString("date") == "md") "md" else "ymd"
    return into
}

fun mergeTemplateConfig(baseJson: String, form: TemplateConfigForm, layout: String): String {
    // A malformed base becomes an empty object, so the result still holds valid JSON built from
    // the form alone.
    val root = runCatching { JSONObject(baseJson) }.getOrDefault(JSONObject())
    // The card array is read before any edits and put back at the end, so a merge carries the card
    // rows through.
    val existingCard = root.optJSONArray("card")

    // An existing palette object is reused, so colour keys the form does not manage survive the
    // merge.
    val palette = root.optJSONObject("palette") ?: JSONObject()
    putHex(palette, "background", form.background)
    putHex(palette, "ink", form.ink)
    putHex(palette, "muted", form.muted)
    putHex(palette, "accent", form.accent)
    putHex(palette, "line", form.line)
    root.put("palette", palette)

    // A new allows object is attached to root before it is filled. Either way, the puts below
    // change the object that root holds.
    val allows = root.optJSONObject("allows") ?: JSONObject().also { root.put("allows", it) }
    allows.put("fontScale", form.allowFontScale)
    allows.put("showSeconds", form.allowSeconds)
    allows.put("accent", form.allowAccent)
    allows.put("background", form.allowBackground)
    allows.put("date", form.allowDate)
    allows.put("title", form.allowTitle)

    // Only "md" is stored. The absence of the key means "ymd", which matches what
    // parseTemplateConfig reads.
    if (form.dateStyle == "md") root.put("date", "md") else root.remove("date")

    val desc = form.description.trim()
    if (desc.isEmpty()) root.remove("description") else root.put("description", desc)
    if (form.font.isBlank()) root.remove("font") else root.put("font", form.font)

    // A blank layout leaves any existing layout key in place.
    if (layout.isNotBlank()) root.put("layout", layout)

    if (existingCard != null) root.put("card", existingCard)

    return root.toString()
}

internal fun withLayout(json: String, layout: String): String {
    // Unlike the other helpers, this one returns malformed input unchanged rather than replacing
    // it with an empty object.
    val root = runCatching { JSONObject(json) }.getOrNull() ?: return json
    root.put("layout", layout)
    return root.toString()
}

fun withCard(json: String, rows: List<TemplateCardRow>): String {
    // Malformed input is replaced by an empty object, and any existing "card" key is overwritten.
    val root = runCatching { JSONObject(json) }.getOrDefault(JSONObject())
    root.put("card", cardRowsToJson(rows))
    return root.toString()
}

fun cardRowsFromJson(arr: JSONArray?): List<TemplateCardRow> {
    if (arr == null) return emptyList()
    val out = ArrayList<TemplateCardRow>()
    // A row flag is true only when the value's string form is "1" or "true". For example, 1 and
    // true give true, while 0, "yes" and a missing key give false.
    fun flag(obj: JSONObject, key: String): Boolean = when (val v = obj.opt(key)) {
        null -> false
        else -> {
            val s = v.toString()
            s == "1" || s == "true"
        }
    }
    for (i in 0 until arr.length()) {
        // Non-object entries and rows with an empty "t" are skipped, so the list can be shorter
        // than the array.
        val obj = arr.optJSONObject(i) ?: continue
        val t = obj.optString("t").takeIf { it.isNotEmpty() } ?: continue
        out.add(
            TemplateCardRow(
                t,
                obj.optString("s").ifBlank { "md" },
                obj.optString("a").ifBlank { "start" },
                obj.optString("x"),
                flag(obj, "b"),
                flag(obj, "d"),
                flag(obj, "f"),
            )
        )
    }
    return out
}

// Stores the value with a leading '#' when it is a valid hex colour, otherwise drops the key.
private fun putHex(target: JSONObject, key: String, raw: String) {
    val trimmed = raw.trim()
    if (TemplateConfigDefaults.isHex(trimmed)) {
        target.put(key, if (trimmed.startsWith("#")) trimmed else "#$trimmed")
        return
    }
    // Removing the key rather than keeping an earlier value means an invalid entry clears a colour
    // from the base. parseTemplateConfig then falls back to its default colour.
    target.remove(key)
}
