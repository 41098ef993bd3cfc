/*
 * Holds unread and total counts plus the latest notice's id, title and time; every field defaults
 * to zero or empty.
 */
package plan.jiyiho.cn.daymark.domain

data class NoticeSummary(
    val unread: Int = 0,
    val total: Int = 0,
    val lastId: Long = 0,
    val lastTitle: String = "",
    val lastAt: Long = 0,
)
