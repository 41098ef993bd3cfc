/*
 * File-private function value that calls the view model's loadNotices when invoked.
 */
package plan.jiyiho.cn.daymark.ui

private class LoadNoticesFunction(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadNotices()
    }
}
