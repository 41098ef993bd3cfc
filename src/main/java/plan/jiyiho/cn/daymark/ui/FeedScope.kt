/*
 * Pairs each feed scope's display label with its wire string.
 */
package plan.jiyiho.cn.daymark.ui

enum class FeedScope(val label: String, val wire: String) {
    LATEST("最新", "latest"),
    FOLLOWING("关注", "following")
}
