/*
 * File-private function value that calls the view model's loadInteractions when invoked.
 */
package plan.jiyiho.cn.daymark.ui

private class LoadInteractionsFunction(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadInteractions()
    }
}
