/*
 * Another function value forwarding each given AccountUser to the view model's toggleFollow.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.AccountUser

internal class ToggleFollowFunction2(private val viewModel: DaymarkViewModel) : (AccountUser) -> Unit {
    override fun invoke(user: AccountUser) {
        viewModel.toggleFollow(user)
    }
}
