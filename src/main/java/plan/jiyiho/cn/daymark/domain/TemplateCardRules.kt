/*
 * Sanitizes user card rows in one pass, keeping their input order. normalize rebuilds each kept
 * row from scratch with only the fields its row type uses, so unused flags or text never carry
 * over. Two values carry state across the loop: whether a reading row has already been kept, and
 * how many text characters have been spent so far.
 */
package plan.jiyiho.cn.daymark.domain

/**
 * 模板卡片行的净化——纯函数。未知行型跳过，未知尺寸/对齐落默认，
 * 并限制行数与文字长度。
 */
object TemplateCardRules {
    const val MAX_ROWS = 12
    const val MAX_TEXT_CHARS = 40
    const val MAX_TEXT_TOTAL = 300

    // 容错：未知型跳过；未知尺寸/对齐落默认 md/start。
    val TYPES = setOf("name", "reading", "date", "text", "divider", "accent", "spacer", "band")
    // band 行 [TemplateCardRow.x] 的取值，未知落 dir。
    val BAND_KINDS = setOf("dir", "name")
    val SIZES = setOf("xs", "sm", "md", "lg", "xl")
    val ALIGNS = setOf("start", "center", "end")

    /**
     * 按输入顺序净化：总数封顶 [MAX_ROWS]；未知行型跳过；未知 size/align 落默认；
     * 未知 band 种类落 dir；reading 仅保留首个；text 每行截至 [MAX_TEXT_CHARS]，
     * 全部 text 合计不超过 [MAX_TEXT_TOTAL]。
     */
    fun normalize(rows: List<TemplateCardRow>): List<TemplateCardRow> {
        val out = mutableListOf<TemplateCardRow>()
        var readingSeen = false
        var textChars = 0

        for (r in rows) {
            // The cap counts kept rows, not input rows, so skipped rows do not use up slots.
            if (out.size >= MAX_ROWS) break

            // 每种行型只保留自己用得到的字段。
            if (r.t !in TYPES) continue
            // Divider keeps only its dashed flag and returns before size and align are read.
            if (r.t == "divider") { out.add(TemplateCardRow("divider", d = r.d)); continue }

            val size = if (r.s in SIZES) r.s else "md"
            val align = if (r.a in ALIGNS) r.a else "start"

            when (r.t) {
                "accent", "spacer" -> out.add(TemplateCardRow(r.t))
                "band" -> out.add(TemplateCardRow("band", size, align, if (r.x in BAND_KINDS) r.x else "dir"))
                "reading" -> if (!readingSeen) { out.add(TemplateCardRow("reading", size, align, f = r.f)); readingSeen = true }
                "text" -> if (textChars < MAX_TEXT_TOTAL) {
                    // Example: with 280 characters already spent, the budget is min(40, 20) = 20,
                    // so a 35-character text keeps 20 and every later text row is dropped.
                    val budget = minOf(MAX_TEXT_CHARS, MAX_TEXT_TOTAL - textChars)
                    val taken = r.x.take(minOf(r.x.length, budget))
                    textChars += taken.length
                    out.add(TemplateCardRow("text", size, align, taken, r.b, f = r.f))
                }
                else -> out.add(TemplateCardRow(r.t, size, align, b = r.b))
            }
        }
        return out
    }
}
