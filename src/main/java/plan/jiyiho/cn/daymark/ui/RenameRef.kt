/*
 * Forwards a new name and its nullable-string callback to the view model's rename call.
 */
package plan.jiyiho.cn.daymark.ui

class RenameRef(private val viewModel: DaymarkViewModel) : (String, (String?) -> Unit) -> Unit {
    override fun invoke(name: String, onResult: (String?) -> Unit) {
        viewModel.rename(name, onResult)
    }
}
