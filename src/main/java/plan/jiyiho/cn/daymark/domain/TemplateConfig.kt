package plan.jiyiho.cn.daymark.domain

/**
 * 标记模板的纯数据描述：模板是数据不是代码，一个扁平的配置对象。
 *
 * [palette] 决定颜色；[layout] 选版式容器，[font] 在容器内生效。
 */
data class TemplateConfig(
    val templateId: String,
    val palette: Palette,
    /** 模板默认字体。 */
    val font: String = "serif",
    /** 版式容器。 */
    val layout: String = "hero",
    /** 模板默认字号缩放。 */
    val fontScale: Float = 1f,
    /** 时刻是否显示秒，默认 true。 */
    val showSeconds: Boolean = true,
    /**
     * 用户自定义的卡片行，默认空；使用前经 [TemplateCardRules.normalize] 净化。
     */
    val card: List<TemplateCardRow> = emptyList(),
    /** 日期是否完整显示，默认 true。 */
    val dateFull: Boolean = true,
    /** 标题带开关，默认 false。 */
    val bandTitle: Boolean = false,
)
