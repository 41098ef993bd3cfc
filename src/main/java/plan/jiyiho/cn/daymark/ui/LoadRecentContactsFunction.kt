package plan.jiyiho.cn.daymark.ui

/**
 * Lets loading recent contacts be passed as a no-argument callback.
 */
private class LoadRecentContactsFunction(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadRecentContacts()
    }
}
