package plan.jiyiho.cn.daymark.domain

/**
 * 市场模板流的一页。
 * @property templates 本页模板列表。
 * @property nextBefore 下一页游标。
 */
data class TemplateMarketPage(
    val templates: List<MarketTemplate> = emptyList(),
    val nextBefore: Long = 0L,
)
