package plan.jiyiho.cn.daymark.widget

/** 一个放在桌面上的实例（=一个 appWidgetId）。[eventId] 可为空。 */
data class WidgetSlot(
    val id: Int,
    val shape: WidgetShape,
    val eventId: String?,
)
