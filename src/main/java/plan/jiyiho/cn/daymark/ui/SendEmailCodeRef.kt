/*
 * Passes the email, the type string and a callback that receives a string and a Boolean on to
 * sendEmailCode.
 */
package plan.jiyiho.cn.daymark.ui

class SendEmailCodeRef(private val viewModel: DaymarkViewModel) : (String, String, (String, Boolean) -> Unit) -> Unit {
    override fun invoke(email: String, type: String, onResult: (String, Boolean) -> Unit) {
        viewModel.sendEmailCode(email, type, onResult)
    }
}
