/*
 * Exposes the view model's refreshFeed as a no-argument function value.
 */
package plan.jiyiho.cn.daymark.ui

internal class RefreshFeedFunction(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshFeed()
    }
}
