/*
 * Exposes the view model's refreshWidgetSlots as a no-argument function value.
 */
package plan.jiyiho.cn.daymark.ui

class RefreshWidgetSlotsAction(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshWidgetSlots()
}
