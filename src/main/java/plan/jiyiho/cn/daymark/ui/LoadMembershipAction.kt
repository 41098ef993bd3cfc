/*
 * Exposes the view model's loadMembership as a no-argument function value.
 */
package plan.jiyiho.cn.daymark.ui

class LoadMembershipAction(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMembership()
}
