package plan.jiyiho.cn.daymark.ui

/**
 * No-argument function value that calls logout on the held view model.
 */
class LogoutRef(private val receiver: DaymarkViewModel) : () -> Unit {
    override fun invoke() {
        receiver.logout()
    }
}
