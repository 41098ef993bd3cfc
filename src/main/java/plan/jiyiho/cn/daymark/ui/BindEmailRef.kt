package plan.jiyiho.cn.daymark.ui

/**
 * Forwards email then code to bindEmail, keeping the argument order of the view model.
 */
class BindEmailRef(private val viewModel: DaymarkViewModel) : (String, String, (String?) -> Unit) -> Unit {
    override fun invoke(email: String, code: String, onResult: (String?) -> Unit) {
        viewModel.bindEmail(email, code, onResult)
    }
}
