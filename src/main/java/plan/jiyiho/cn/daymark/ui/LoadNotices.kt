/*
 * Callable wrapper that asks the view model to load notices each time it is invoked.
 */
package plan.jiyiho.cn.daymark.ui

private class LoadNotices(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadNotices()
}
