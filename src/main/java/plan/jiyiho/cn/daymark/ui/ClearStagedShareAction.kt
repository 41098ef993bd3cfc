/*
 * Exposes the view model's clearStagedShare as a no-argument function value.
 */
package plan.jiyiho.cn.daymark.ui

class ClearStagedShareAction(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearStagedShare()
}
