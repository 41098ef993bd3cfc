package plan.jiyiho.cn.daymark.domain

/**
 * 模板允许用户调整的项（默认全部允许）。
 */
data class TemplateAllows(
    val accent: Boolean = true,
    val background: Boolean = true,
    val showSeconds: Boolean = true,
    val cover: Boolean = true,
    val fontScale: Boolean = true,
    val date: Boolean = true,
    val title: Boolean = true,
)
