package plan.jiyiho.cn.daymark.domain

/** 角标：style 是样式；icon 是该标签前的图标；text 是文字。一份角标 = 一个标签。 */
data class TemplateTagSpec(
    val style: TemplateTagStyle,
    val icon: TemplateTagIcon,
    val text: String,
)
