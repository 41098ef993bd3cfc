/*
 * Binds removePublishImage to a single-string function value, passing the path on as given.
 */
package plan.jiyiho.cn.daymark.ui

class RemovePublishImageRef(private val viewModel: DaymarkViewModel) : (String) -> Unit {
    override fun invoke(path: String) {
        viewModel.removePublishImage(path)
    }
}
