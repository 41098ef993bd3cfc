/*
 * Function value that passes an AccountUser to the view model's toggleFollow on each call.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.AccountUser

internal class ToggleFollowFunction(private val viewModel: DaymarkViewModel) : (AccountUser) -> Unit {
    override fun invoke(user: AccountUser) {
        viewModel.toggleFollow(user)
    }
}
