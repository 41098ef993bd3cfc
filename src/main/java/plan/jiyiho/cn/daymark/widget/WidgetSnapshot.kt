package plan.jiyiho.cn.daymark.widget

/** 一张组件画面的全部数据。 */
data class WidgetSnapshot(
    val hasEvent: Boolean,
    val title: String,
    val modeLabel: String,
    val primary: String,
    val unit: String,
    val caption: String,
    val palette: WidgetPalette,
    val neutral: WidgetPalette,
    val rows: List<WidgetRow>,
    val todayLabel: String,
    val leadId: String? = null,
    val progress: Float? = null,
    val cards: List<WidgetArtRenderer.Spec> = emptyList(),
)
