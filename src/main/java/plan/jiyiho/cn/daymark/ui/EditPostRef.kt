/*
 * Internal function object that forwards a PublishPayload and its two-argument result callback, a
 * nullable string and a nullable HtmlReport, to the view model's editPost.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.HtmlReport

internal class EditPostRef(private val viewModel: DaymarkViewModel) : (PublishPayload, (String?, HtmlReport?) -> Unit) -> Unit {
    override fun invoke(payload: PublishPayload, onResult: (String?, HtmlReport?) -> Unit) {
        viewModel.editPost(payload, onResult)
    }
}
