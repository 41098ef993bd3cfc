/*
 * Calls the view model's refreshWidgetSlots through run instead of acting as a function value.
 */
package plan.jiyiho.cn.daymark.ui

class RefreshWidgetSlotsTask(private val viewModel: DaymarkViewModel) {
    fun run() = viewModel.refreshWidgetSlots()
}
