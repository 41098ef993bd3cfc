/*
 * Hands an ordered list of string ids straight to the view model's reorder.
 */
package plan.jiyiho.cn.daymark.ui

class ReorderAction(private val viewModel: DaymarkViewModel) : (List<String>) -> Unit {
    override fun invoke(ids: List<String>) = viewModel.reorder(ids)
}
