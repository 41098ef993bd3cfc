/*
 * Filters the template market by access type, each filter pairing a query key with a label.
 * matches groups the raw access strings, so MEMBER also accepts member_or_follow, FOLLOW accepts
 * trial, and PRICE accepts subscribe.
 */
package plan.jiyiho.cn.daymark.ui.market

import plan.jiyiho.cn.daymark.domain.MarketTemplate

enum class AccessFilter(val key: String, val label: String) {
    /**
     * The empty key goes with the filter that accepts every template.
     */
    ALL("", "全部"),
    MEMBER("member", "会员"),
    FOLLOW("follow", "关注解锁"),
    PRICE("price", "迹点定价"),
    FREE("free", "免费");

    fun matches(template: MarketTemplate): Boolean = when (this) {
        ALL -> true
        MEMBER -> template.access == "member" || template.access == "member_or_follow"
        FOLLOW -> template.access == "follow" || template.access == "trial"
        PRICE -> template.access == "price" || template.access == "subscribe"
        FREE -> template.access == "free"
    }
}
