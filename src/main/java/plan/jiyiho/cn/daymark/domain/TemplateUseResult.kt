package plan.jiyiho.cn.daymark.domain

/** 使用模板的结果。 */
data class TemplateUseResult(
    val first: Boolean = false,
    val balance: Long = 0,
)
