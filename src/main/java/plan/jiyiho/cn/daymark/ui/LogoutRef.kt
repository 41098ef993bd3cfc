/*
 * Holds the view model's logout call as a no-argument function value bound to one view model.
 */
package plan.jiyiho.cn.daymark.ui

class LogoutRef(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
