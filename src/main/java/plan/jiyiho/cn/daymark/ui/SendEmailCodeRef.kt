package plan.jiyiho.cn.daymark.ui

/**
 * Forwards email and type to sendEmailCode; the callback receives a string and a flag.
 */
class SendEmailCodeRef(private val receiver: DaymarkViewModel) : (String, String, (String, Boolean) -> Unit) -> Unit {
    override fun invoke(email: String, type: String, onResult: (String, Boolean) -> Unit) {
        receiver.sendEmailCode(email, type, onResult)
    }
}
