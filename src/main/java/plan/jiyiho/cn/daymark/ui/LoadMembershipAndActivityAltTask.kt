/*
 * Each run asks the view model for membership first, then for activity.
 */
package plan.jiyiho.cn.daymark.ui

class LoadMembershipAndActivityAltTask(private val viewModel: DaymarkViewModel) {
    fun run() {
        viewModel.loadMembership()
        viewModel.loadActivity()
    }
}
