@file:JvmName("PostBlockKt")

package plan.jiyiho.cn.daymark.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null both for a null object and for one with nothing in it, so callers need only a null
 * check.
 */
fun parseHtmlReport(json: JSONObject?): plan.jiyiho.cn.daymark.domain.HtmlReport? {
    if (json == null) return null
    fun strings(key: String): List<String> {
        val arr = json.optJSONArray(key) ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val s = arr.optString(i)
                if (s.isNotBlank()) add(s)
            }
        }
    }
    // A JSON null is checked before optString so it cannot come through as text. A blank value
    // also maps to null.
    val rejected = if (json.isNull("rejected")) null else json.optString("rejected").ifBlank { null }
    val report = plan.jiyiho.cn.daymark.domain.HtmlReport(
        kept = strings("kept"),
        dropped = strings("dropped"),
        rejected = rejected,
        images = json.optInt("images"),
    )
    // A report with no kept, dropped or rejected entries and zero images is treated as absent.
    val empty = report.kept.isEmpty() && report.dropped.isEmpty() && report.rejected == null && report.images == 0
    return if (empty) null else report
}

/**
 * Serialise the composer's blocks for the `blocks` column. Omits fields a
 * type doesn't use. Blank blocks are never saved.
 */
fun encodeBlocks(blocks: List<PostBlock>): JSONArray {
    val arr = JSONArray()
    for (b in blocks.filterNot(PostBlock::isBlank)) {
        val o = JSONObject().put("type", b.type)
        if (b.carriesText) o.put("text", b.text.trim())
        // Image names are stored untrimmed, unlike text and moment fields, and validation compares
        // them exactly against uploadedNames.
        if (b.type == "img") o.put("name", b.name)
        if (b.type == "moment") {
            o.put("name", b.name.trim())
            o.put("dir", b.dir.trim())
            o.put("n", b.n.trim())
            o.put("unit", b.unit.trim())
        }
        arr.put(o)
    }
    return arr
}

/** Parse the `blocks` column back into an editable draft. Tolerant: unknown types are dropped. */
fun decodeBlocks(value: Any?): List<PostBlock> {
    // Takes an already-parsed array or its JSON text. Any other value, blank text or malformed
    // text yields an empty list.
    val arr = when (value) {
        is JSONArray -> value
        is String -> if (value.isBlank()) null else runCatching { JSONArray(value) }.getOrNull()
        else -> null
    } ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            // A non-object entry is skipped instead of failing the whole draft.
            val o = arr.optJSONObject(i) ?: continue
            val type = o.optString("type")
            if (type !in PostBlockTypes.ALL) continue
            add(
                PostBlock(
                    type = type,
                    text = o.optString("text"),
                    name = o.optString("name"),
                    dir = o.optString("dir"),
                    n = o.optString("n"),
                    unit = o.optString("unit"),
                ),
            )
        }
    }
}

/**
 * The block body flattened to plain text. A moment block reads as its
 * non-blank fields joined by spaces, a signature as "DAYMARK"; images and
 * rules carry no text and are skipped here.
 */
fun blocksPlainText(blocks: List<PostBlock>, separator: String = "\n"): String =
    blocks.filterNot(PostBlock::isBlank)
        .map {
            when (it.type) {
                "moment" -> listOf(it.name, it.dir, it.n, it.unit)
                    .filter(String::isNotBlank).joinToString(" ")
                "sig" -> "DAYMARK"
                "img", "hr" -> ""
                else -> it.text.trim()
            }
        }
        .filter(String::isNotBlank)
        .joinToString(separator)

/**
 * Why a draft can't be published, or null when it can. `uploadedNames` is the
 * images that have actually finished uploading.
 */
fun validateBlocks(
    blocks: List<PostBlock>,
    member: Boolean,
    uploadedNames: List<String>,
): String? {
    // Every limit below counts only non-blank blocks, so unfilled placeholders never count.
    val real = blocks.filterNot(PostBlock::isBlank)
    if (real.isEmpty()) return "正文还是空的"
    if (real.size > PostBlockLimits.MAX_BLOCKS) return "最多 ${PostBlockLimits.MAX_BLOCKS} 个块"
    // This runs before the length checks, so a non-member with a layout block gets this message
    // first.
    if (!member && real.any { it.type in PostBlockTypes.LAYOUT_ONLY }) return "会员才能排版正文"

    // Lengths are trimmed UTF-16 char counts. For example, five 800-char paragraphs total 4000 and
    // pass both limits.
    val total = real.filter(PostBlock::carriesText).sumOf { it.text.trim().length }
    if (total > PostBlockLimits.MAX_TEXT_TOTAL) return "正文合计最多 ${PostBlockLimits.MAX_TEXT_TOTAL} 字"
    if (real.any { it.carriesText && it.text.trim().length > PostBlockLimits.MAX_TEXT_EACH }) {
        return "一段最多 ${PostBlockLimits.MAX_TEXT_EACH} 字"
    }

    val images = real.filter { it.type == "img" }
    if (images.size > PostBlockLimits.MAX_IMAGES) return "最多 ${PostBlockLimits.MAX_IMAGES} 张配图"
    // The name format is checked before upload state, so a malformed name reports the pick
    // message, not the wait one.
    for (img in images) {
        if (!PostBlockTypes.IMAGE_NAME.matches(img.name)) return "图片要选一张已上传的配图"
        if (!uploadedNames.contains(img.name)) return "图片还没传完，稍等一下"
    }
    return null
}
