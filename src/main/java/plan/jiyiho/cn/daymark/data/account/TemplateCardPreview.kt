package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.TemplateCardRow

/** 预览响应：清洗后的 [card] + 拒收原因 [rejected] + 结构化 [issues] + [kept]/[dropped]
 *  字段名 + 契约表 [cardSpec]。 */
data class TemplateCardPreview(
    val card: List<TemplateCardRow>,
    val kept: List<String>,
    val dropped: List<String>,
    val rejected: String?,
    val rows: Int,
    val issues: List<TemplateCardIssue>,
    val cardSpec: TemplateCardSpec?,
)
