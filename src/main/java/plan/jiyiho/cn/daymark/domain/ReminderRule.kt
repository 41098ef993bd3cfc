/*
 * Lists the allowed advance-day choices with labels; label() also names values outside the list,
 * such as 2.
 */
package plan.jiyiho.cn.daymark.domain

/** 日程提醒档位。 */
object ReminderRule {
    /** "不提醒"的哨兵值，不是合法的"提前 N 天" */
    const val OFF = -1
    val options = listOf(-1 to "不提醒", 0 to "当天", 1 to "提前 1 天", 3 to "提前 3 天", 7 to "提前 7 天")
    fun label(days: Int) = when {
        days < 0 -> "不提醒"; days == 0 -> "当天"; else -> "提前 $days 天"
    }
}
