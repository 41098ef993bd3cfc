/*
 * Exposes the view model's refresh as a no-argument function value for callers.
 */
package plan.jiyiho.cn.daymark.ui

class RefreshAction(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
