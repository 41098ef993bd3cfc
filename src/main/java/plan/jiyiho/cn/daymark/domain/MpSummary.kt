/*
 * Holds a balance, earned and spent totals and today's check-in state; every field defaults to
 * zero or false.
 */
package plan.jiyiho.cn.daymark.domain

data class MpSummary(
    val balance: Long = 0,
    val totalEarned: Long = 0,
    val totalSpent: Long = 0,
    val checkedInToday: Boolean = false,
    val checkinAmount: Long = 0,
    val streakDays: Long = 0,
)
