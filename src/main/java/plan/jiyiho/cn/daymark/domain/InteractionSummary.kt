/*
 * Unread and total counts with the latest text and time; every field defaults to zero or empty.
 */
package plan.jiyiho.cn.daymark.domain

data class InteractionSummary(
    val unread: Int = 0,
    val total: Int = 0,
    val lastText: String = "",
    val lastAt: Long = 0L,
)
