/*
 * Exposes the view model's clearChatSearch as a no-argument function value.
 */
package plan.jiyiho.cn.daymark.ui

class ClearChatSearchAction(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearChatSearch()
}
