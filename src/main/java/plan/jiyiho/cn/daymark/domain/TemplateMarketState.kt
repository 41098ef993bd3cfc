package plan.jiyiho.cn.daymark.domain

/** 市场模板流的 UI 状态。 */
data class TemplateMarketState(
    val templates: List<MarketTemplate> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val nextBefore: Long = 0L,
)
