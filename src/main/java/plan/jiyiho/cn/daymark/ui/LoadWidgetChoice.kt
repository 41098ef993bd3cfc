package plan.jiyiho.cn.daymark.ui

/**
 * Load which event a given launcher widget is currently showing. A failed read passes null to [onLoaded].
 */
internal suspend fun DaymarkViewModel.loadWidgetChoice(
    widgetId: Int,
    onLoaded: (String?) -> Unit,
) {
    // Any exception becomes null here, so onLoaded is always called once.
    val choice = runCatching { repository.widgetEventId(widgetId) }.getOrNull()
    onLoaded(choice)
}
