/*
 * Internal function object that forwards a PublishPayload and a callback taking a nullable string
 * and a nullable HtmlReport to publishPost on the held view model.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.HtmlReport

internal class PublishPostRef(private val viewModel: DaymarkViewModel) : (PublishPayload, (String?, HtmlReport?) -> Unit) -> Unit {
    override fun invoke(payload: PublishPayload, onResult: (String?, HtmlReport?) -> Unit) {
        viewModel.publishPost(payload, onResult)
    }
}
