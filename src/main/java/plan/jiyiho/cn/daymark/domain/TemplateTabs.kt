/*
 * Names the market tab keys, their display order and a label for each key.
 */
package plan.jiyiho.cn.daymark.domain

/** 模板市场分段（tab 值 + 中文）。 */
object TemplateTabs {
    const val MARKET = "market"
    const val MEMBER = "member"
    const val OFFICIAL = "official"

    /**
     * Display order: official, member, then market.
     */
    val order = listOf(OFFICIAL, MEMBER, MARKET)

    fun label(key: String): String = when (key) {
        MARKET -> "市场"
        MEMBER -> "会员"
        OFFICIAL -> "官方"
        else -> key
    }
}
