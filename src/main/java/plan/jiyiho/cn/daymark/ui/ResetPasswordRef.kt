/*
 * Forwards the account, the code, the new password and the callback to resetPassword, keeping that
 * argument order.
 */
package plan.jiyiho.cn.daymark.ui

class ResetPasswordRef(private val viewModel: DaymarkViewModel) : (String, String, String, (String?) -> Unit) -> Unit {
    override fun invoke(account: String, code: String, newPassword: String, onResult: (String?) -> Unit) {
        viewModel.resetPassword(account, code, newPassword, onResult)
    }
}
