/*
 * Adapts changePassword to a three-argument function type, forwarding the old password, the new
 * password and the result callback in that order.
 */
package plan.jiyiho.cn.daymark.ui

class ChangePasswordRef(private val viewModel: DaymarkViewModel) : (String, String, (String?) -> Unit) -> Unit {
    override fun invoke(oldPassword: String, newPassword: String, onResult: (String?) -> Unit) {
        viewModel.changePassword(oldPassword, newPassword, onResult)
    }
}
