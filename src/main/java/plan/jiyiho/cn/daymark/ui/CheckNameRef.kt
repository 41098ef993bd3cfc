/*
 * Exposes checkName as a function value, handing the name and its Boolean-or-null callback
 * straight through.
 */
package plan.jiyiho.cn.daymark.ui

class CheckNameRef(private val viewModel: DaymarkViewModel) : (String, (Boolean?) -> Unit) -> Unit {
    override fun invoke(name: String, onResult: (Boolean?) -> Unit) {
        viewModel.checkName(name, onResult)
    }
}
