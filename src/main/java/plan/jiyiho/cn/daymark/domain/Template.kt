package plan.jiyiho.cn.daymark.domain

/**
 * 模板：版式、字体、调色板、说明、获取模式、允许调整项与卡面行。
 */
data class Template(
    val id: String,
    val name: String,
    val group: String,
    val layout: String,
    val font: String,
    val palette: Palette,
    val description: String,
    val modes: List<String>,
    val allows: TemplateAllows = TemplateAllows(),
    val card: List<TemplateCardRow> = emptyList(),
    val dateStyle: String = "ymd",
) {
    /**
     * 装成 [TemplateConfig]；日期样式为 "md" 时不带年份。
     * 卡面有方向条带行而没有名称行时，名称另行显示。
     */
    fun toConfig(): TemplateConfig = TemplateConfig(
        templateId = id, palette = palette, font = font, layout = layout,
        card = card,
        dateFull = dateStyle != "md",
        bandTitle = card.any { it.t == "band" && it.x == "dir" } && card.none { it.t == "name" },
    )
}
