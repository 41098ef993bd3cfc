/*
 * Exposes the view model's loadFriends as a no-argument function value.
 */
package plan.jiyiho.cn.daymark.ui

internal class LoadFriendsFunction(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadFriends()
    }
}
