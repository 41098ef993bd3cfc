package plan.jiyiho.cn.daymark.domain

/**
 * 模板卡片上的一行，纯数据。[t] 为行型 ∈ [TemplateCardRules.TYPES]；[s] 尺寸、[a] 对齐
 * 限闭集（越界由 [TemplateCardRules.normalize] 落默认 md/start）；[x] 为 text 行的文字
 * 或 band 行的种类；[b] 粗体、[d] 虚线、[f] 高亮，仅对应行型使用、余行忽略。
 */
data class TemplateCardRow(
    val t: String,
    val s: String = "md",
    val a: String = "start",
    val x: String = "",
    val b: Boolean = false,
    val d: Boolean = false,
    // 高亮：仅 reading/text 行保留。
    val f: Boolean = false,
)
