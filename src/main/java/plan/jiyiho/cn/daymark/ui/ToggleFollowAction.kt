/*
 * Forwards the given AccountUser to the view model's toggleFollow as a one-argument function
 * value.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.AccountUser

class ToggleFollowAction(private val viewModel: DaymarkViewModel) : (AccountUser) -> Unit {
    override fun invoke(user: AccountUser) = viewModel.toggleFollow(user)
}
