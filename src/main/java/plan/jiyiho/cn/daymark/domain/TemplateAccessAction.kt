package plan.jiyiho.cn.daymark.domain

/** 模板主按钮：[text] 文案 + [verb] 行为标识。 */
data class TemplateAccessAction(val text: String = "", val verb: String = "")
