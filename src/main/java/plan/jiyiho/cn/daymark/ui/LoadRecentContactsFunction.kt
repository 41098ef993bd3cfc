/*
 * Exposes the view model's loadRecentContacts as a no-argument function value.
 */
package plan.jiyiho.cn.daymark.ui

internal class LoadRecentContactsFunction(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadRecentContacts()
    }
}
