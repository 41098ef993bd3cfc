package plan.jiyiho.cn.daymark.ui

import kotlin.coroutines.cancellation.CancellationException

/**
 * Load which event a given launcher widget is currently showing. A failed read passes null to [onLoaded].
 */
internal suspend fun DaymarkViewModel.loadWidgetChoice(
    widgetId: Int,
    onLoaded: (String?) -> Unit,
) {
    // Any exception other than cancellation becomes null here, so onLoaded is called once unless cancelled.
    val choice = runCatching { repository.widgetEventId(widgetId) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
    onLoaded(choice)
}
