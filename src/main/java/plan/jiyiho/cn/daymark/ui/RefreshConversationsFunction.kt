/*
 * File-private function value that calls the view model's refreshConversations when invoked.
 */
package plan.jiyiho.cn.daymark.ui

private class RefreshConversationsFunction(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshConversations()
    }
}
