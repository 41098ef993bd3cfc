/*
 * Exposes the view model's loadMoreFeed as a no-argument function value.
 */
package plan.jiyiho.cn.daymark.ui

internal class LoadMoreFeedFunction(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreFeed()
    }
}
