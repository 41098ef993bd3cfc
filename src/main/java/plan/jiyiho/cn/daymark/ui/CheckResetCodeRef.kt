/*
 * Passes the email, the code and the callback to checkResetCode unchanged, so callers can hold the
 * call as a plain lambda.
 */
package plan.jiyiho.cn.daymark.ui

class CheckResetCodeRef(private val viewModel: DaymarkViewModel) : (String, String, (String?) -> Unit) -> Unit {
    override fun invoke(email: String, code: String, onResult: (String?) -> Unit) {
        viewModel.checkResetCode(email, code, onResult)
    }
}
