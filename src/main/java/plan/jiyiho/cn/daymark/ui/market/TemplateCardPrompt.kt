/*
 * Fills a model prompt for designing a moment card layout with limits from a TemplateCardSpec,
 * then handles the reply. cardArrayFromPasted pulls the row array from pasted text. If the caller
 * reports issues, buildCardFixInstruction quotes the reply back with the reasons.
 */
package plan.jiyiho.cn.daymark.ui.market

import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.data.account.TemplateCardIssue
import plan.jiyiho.cn.daymark.data.account.TemplateCardSpec

/**
 * The double-brace placeholders are swapped by buildCardPrompt, so a placeholder renamed here must
 * be renamed there too or it stays literal.
 */
private const val CARD_PROMPT_BODY = """你要为一款倒数日/纪念日 App 设计一张时刻卡片的版式。
卡片是活的：时刻名、核心读数（还有多少天 / 已经多少天）、目标日期由 App 运行时填入，不是你写的字。你要设计的是这些内容在卡片上怎么排。

只输出一个 JSON 对象。不要解释，不要 markdown 代码围栏，不要输出多个。

{"layout":"custom","font":"{{fonts}}","description":"不超过80字的中文简介","palette":{"background":"#RRGGBB","ink":"#RRGGBB","muted":"#RRGGBB","accent":"#RRGGBB","line":"#RRGGBB"},"card":[行对象，从上到下]}

行对象字段：
- t 必填，只能是 {{rowTypes}}。name=时刻名，reading=核心读数，date=目标日期，text=你自己的一句话，divider=一条细线，accent=一小段强调色横条，spacer=空行。
- s 字号，只能是 {{sizes}}。
- a 对齐，只能是 {{aligns}}。
- x 只有 t=text 时有效，其余类型写了也无效。
- b 填 1 表示这一行用强调色，否则不填。

硬规则，违反任何一条这份会被整份拒绝：
1. card 最多 {{maxRows}} 行。
2. 每个 text 行最多 {{maxCharsPerRow}} 字，所有 text 行合计最多 {{maxCharsTotal}} 字。
3. reading 最多只能有 1 行。
4. name / reading / date 的内容来自真实事件，不要在 x 里写死日期或数字。
5. 不要输出图片、链接、HTML 标签、CSS、表情符号、图标。
6. {{paletteKeys}} 五个色都要给；底色和文字色明暗对比要够；accent 只用一种颜色。

示例：
{"layout":"custom","font":"serif","description":"纪念日用，读数放大居中，下面留一句自己的话。","palette":{"background":"#FAF8F2","ink":"#171512","muted":"#8F887B","accent":"#B8452F","line":"#DED7C9"},"card":[{"t":"name","s":"sm","a":"center"},{"t":"reading","s":"xl","a":"center"},{"t":"divider"},{"t":"text","x":"这是我们在一起的日子","s":"sm","a":"center"},{"t":"spacer"},{"t":"date","s":"xs","a":"center"}]}

请按上面规则输出 1 套{{temperament}}的版式。"""

/**
 * Fonts are joined with "|" and other lists with "/", so sizes [sm, xl] become "sm/xl".
 */
fun buildCardPrompt(
    spec: TemplateCardSpec?,
    temperament: String,
): String? {
    spec ?: return null
    // A blank temperament leaves no text before 的版式; otherwise it is trimmed and wrapped in corner
    // brackets.
    return CARD_PROMPT_BODY
        .replace("{{fonts}}", spec.fonts.joinToString("|"))
        .replace("{{rowTypes}}", spec.rowTypes.joinToString("/"))
        .replace("{{sizes}}", spec.sizes.joinToString("/"))
        .replace("{{aligns}}", spec.aligns.joinToString("/"))
        .replace("{{maxRows}}", spec.maxRows.toString())
        .replace("{{maxCharsPerRow}}", spec.maxCharsPerRow.toString())
        .replace("{{maxCharsTotal}}", spec.maxCharsTotal.toString())
        .replace("{{paletteKeys}}", spec.paletteKeys.joinToString("/"))
        .replace("{{temperament}}", temperament.trim().takeIf { it.isNotEmpty() }?.let { "「$it」" }.orEmpty())
}

/** 修版式：把上一版和未通过的检查原因拼成修改指令；没有原因或上一版为空时返回 null。 */
fun buildCardFixInstruction(
    pasted: String,
    issues: List<TemplateCardIssue>,
    rejected: String?,
): String? {
    // Any rejection reason comes first, then one entry per issue with its row index, all joined by
    // full-width semicolons.
    val reasons = buildList {
        rejected?.let { add(it) }
        issues.forEach { add("第 ${it.i} 行：${it.why}") }
    }
    if (reasons.isEmpty() || pasted.isBlank()) return null
    return "这是我上一版：$pasted；检查没有通过：${reasons.joinToString("；")}；" +
        "请按规则改成合法的单个 JSON 对象"
}

/** 时刻卡支持两种粘贴：整份 JSON，或只粘 card 数组。 */
fun cardArrayFromPasted(text: String): JSONArray? {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return null
    // The array form is tried first. An object yields its "card" array, or null when that key is
    // missing or not an array.
    runCatching { JSONArray(trimmed) }.getOrNull()?.let { return it }
    runCatching { JSONObject(trimmed) }.getOrNull()?.let { return it.optJSONArray("card") }
    return null
}
