package plan.jiyiho.cn.daymark.data.account

/** 卡片某一行的问题说明：行号 [i] + 原因 [why]。 */
data class TemplateCardIssue(
    val i: Int,
    val why: String,
)
