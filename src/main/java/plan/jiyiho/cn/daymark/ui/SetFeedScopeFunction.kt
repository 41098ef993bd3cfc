/*
 * Function value forwarding a chosen FeedScope to the view model's setFeedScope.
 */
package plan.jiyiho.cn.daymark.ui

internal class SetFeedScopeFunction(private val viewModel: DaymarkViewModel) : (FeedScope) -> Unit {
    override fun invoke(scope: FeedScope) {
        viewModel.setFeedScope(scope)
    }
}
