/*
 * Suspending function value returning the view model's previewHtml result for the given HTML.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.data.account.HtmlPreview

internal class PreviewHtmlFunction(private val viewModel: DaymarkViewModel) : suspend (String) -> HtmlPreview {
    override suspend fun invoke(html: String): HtmlPreview = viewModel.previewHtml(html)
}
