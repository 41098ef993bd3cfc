/*
 * Public function value forwarding each given Template to the view model's rememberMarketTemplate.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.Template

class RememberMarketTemplateFunction(private val viewModel: DaymarkViewModel) : (Template) -> Unit {
    override fun invoke(template: Template) {
        viewModel.rememberMarketTemplate(template)
    }
}
