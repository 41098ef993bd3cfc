/*
 * Each call passes the given AccountUser straight to the view model's toggleFollow, as a function
 * value.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.AccountUser

class ToggleFollowAlternateAction(private val viewModel: DaymarkViewModel) : (AccountUser) -> Unit {
    override fun invoke(user: AccountUser) = viewModel.toggleFollow(user)
}
