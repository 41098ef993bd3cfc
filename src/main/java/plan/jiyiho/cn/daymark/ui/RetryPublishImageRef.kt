/*
 * Binds retryPublishImage to a single-string function value, passing the path on unchanged.
 */
package plan.jiyiho.cn.daymark.ui

class RetryPublishImageRef(private val viewModel: DaymarkViewModel) : (String) -> Unit {
    override fun invoke(path: String) {
        viewModel.retryPublishImage(path)
    }
}
