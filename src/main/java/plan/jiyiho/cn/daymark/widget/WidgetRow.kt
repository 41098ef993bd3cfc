package plan.jiyiho.cn.daymark.widget

/** 列表一行。[progress] 可为空。 */
data class WidgetRow(
    val id: String,
    val title: String,
    val modeLabel: String,
    val primary: String,
    val unit: String,
    val caption: String,
    val progress: Float?,
)
