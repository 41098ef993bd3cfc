/*
 * A no-argument function value whose call triggers the view model's loadFriends.
 */
package plan.jiyiho.cn.daymark.ui

internal class LoadFriendsFunction2(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadFriends()
    }
}
