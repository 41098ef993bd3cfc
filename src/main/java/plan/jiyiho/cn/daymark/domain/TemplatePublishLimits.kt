package plan.jiyiho.cn.daymark.domain

/** 发布限制：可设的价格范围 + 可勾选的试用天数档位。 */
data class TemplatePublishLimits(
    val priceMin: Int? = null,
    val priceMax: Int? = null,
    val trialDays: List<Int> = emptyList(),
)
