/*
 * Formats message and log timestamps relative to a "now" instant, all through Calendar in the
 * device's default zone. Each public stamp picks its wording from daysBack. daysBack counts
 * calendar days between the two local midnights, not 24-hour spans, so 23:59 yesterday is already
 * one day back at 00:01.
 */
package plan.jiyiho.cn.daymark.ui.components

import java.util.Calendar
import plan.jiyiho.cn.daymark.domain.TimingCalculator

fun clockText(ms: Long): String {
  val calendar = Calendar.getInstance().apply { timeInMillis = ms }
  val minute = calendar.get(Calendar.MINUTE)
  // The hour is unpadded and the minute is padded, giving 9:05 or 14:30.
  return "${calendar.get(Calendar.HOUR_OF_DAY)}:${if (minute < 10) "0$minute" else minute}"
}

/** 今天显示时刻，昨天显示「昨天」，一周内显示星期，更早显示月日 */
fun chatStamp(ms: Long, now: Long): String = when (daysBack(ms, now)) {
  0 -> clockText(ms)
  1 -> "昨天"
  in 2..6 -> TimingCalculator.weekdayLabel(ms)
  else -> monthDay(ms)
}

/** 带日期前缀的时刻：今天 / 昨天 / 月日 */
fun noticeStamp(ms: Long, now: Long): String = when (daysBack(ms, now)) {
  0 -> "今天 ${clockText(ms)}"
  1 -> "昨天 ${clockText(ms)}"
  else -> "${monthDay(ms)} ${clockText(ms)}"
}

/** 今天、昨天带时刻，更早只显示月日 */
fun ledgerStamp(ms: Long, now: Long): String = when (daysBack(ms, now)) {
  0 -> "今天 ${clockText(ms)}"
  1 -> "昨天 ${clockText(ms)}"
  else -> monthDay(ms)
}

/** 分组标签：今天 / 昨天 / 更早 */
fun interactionDayLabel(ms: Long, now: Long): String = when (daysBack(ms, now)) {
  0 -> "今天"
  1 -> "昨天"
  else -> "更早"
}

fun interactionStamp(ms: Long, now: Long): String = when (daysBack(ms, now)) {
  0, 1 -> clockText(ms)
  else -> monthDay(ms)
}

private fun monthDay(ms: Long): String {
  val calendar = Calendar.getInstance().apply { timeInMillis = ms }
  return "${calendar.get(Calendar.MONTH) + 1} 月 ${calendar.get(Calendar.DAY_OF_MONTH)} 日"
}

/**
 * Rounding absorbs 23- or 25-hour days around clock changes: 82,800,000 / 86,400,000 ≈ 0.958
 * rounds to 1. Future times give a negative count, which is clamped to 0 so they read as today.
 */
private fun daysBack(ms: Long, now: Long): Int =
  Math.round((startOfDay(now) - startOfDay(ms)) / 86_400_000.0).toInt().coerceAtLeast(0)

private fun startOfDay(ms: Long): Long =
  Calendar.getInstance().run {
    timeInMillis = ms
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    timeInMillis
  }
