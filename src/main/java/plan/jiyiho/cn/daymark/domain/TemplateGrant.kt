package plan.jiyiho.cn.daymark.domain

/**
 * 一次模板授权（grant）。
 *
 * - expiresAt：epoch ms。
 * - grantedAt：epoch ms。
 */
data class TemplateGrant(
  val id: Long = 0L,
  val source: String = "",
  val authType: String = "",
  val status: String = "",
  val expiresAt: Long = 0L,
  val grantedAt: Long = 0L,
) {
  /** 剩余天数；expiresAt 不晚于 now（含 0）时返回 0。向上取整：剩 30 小时按 2 天算。 */
  fun daysLeft(now: Long): Int {
    if (expiresAt <= now) return 0
    // Adding 86,399,999 before dividing rounds up; exactly 86,400,000 ms left still gives 1 day.
    return (((expiresAt - now) + 86_399_999L) / 86_400_000L).toInt()
  }
}
