package plan.jiyiho.cn.daymark.ui

/**
 * Forwards email then code to bindEmail, keeping the argument order of the receiver.
 */
class BindEmailRef(private val receiver: DaymarkViewModel) : (String, String, (String?) -> Unit) -> Unit {
    override fun invoke(email: String, code: String, onResult: (String?) -> Unit) {
        receiver.bindEmail(email, code, onResult)
    }
}
