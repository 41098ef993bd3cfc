/*
 * Each run calls the view model's loadMembership and then its loadActivity.
 */
package plan.jiyiho.cn.daymark.ui

class LoadMembershipAndActivityTask(private val viewModel: DaymarkViewModel) {
    fun run() {
        viewModel.loadMembership()
        viewModel.loadActivity()
    }
}
