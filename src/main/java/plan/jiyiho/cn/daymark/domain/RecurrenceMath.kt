/*
 * Finds the next time a recurring event happens strictly after a given moment, in a given time
 * zone. nextOccurrence returns the anchor if it is still ahead. Otherwise it dispatches on freq to
 * a stepping helper or to LunarCalendar, then drops results past until. The helpers add whole
 * intervals to the anchor with Calendar, which keeps its time of day, and they cap their loops.
 */
package plan.jiyiho.cn.daymark.domain

import java.util.Calendar
import java.util.TimeZone

/**
 * 循环事件"下一次发生在何时"的计算。
 *
 * `afterMs` 是"严格晚于"：返回的时刻总是大于它。
 */
object RecurrenceMath {

    /** 0=1970-01-01（Thursday）。 */
    private fun localDayNumber(ms: Long, tz: TimeZone): Long {
        val cal = Calendar.getInstance(tz).apply { timeInMillis = ms }
        val y = cal.get(Calendar.YEAR).toLong()
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        // Uses a March-based year so that leap day falls last. For 1970-01-01 this gives yy 1969,
        // era 4 and doe 135080, and 4*146097+135080-719468 = 0.
        val yy = if (m <= 2) y - 1 else y
        val era = (if (yy >= 0) yy else yy - 399) / 400
        val yoe = yy - era * 400
        val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146097 + doe - 719468
    }

    /** (afterMs, +∞) 上的下一次发生时刻；无则 null。 */
    fun nextOccurrence(
        anchorMs: Long, rule: Recurrence, afterMs: Long, timeZone: TimeZone,
    ): Long? {
        // Accepts a candidate only when it is strictly after afterMs and not later than until.
        fun untilOk(t: Long): Long? = when {
            t <= afterMs -> null
            rule.until != null && t > rule.until -> null
            else -> t
        }
        // 锚点本身还没到、也在截止内：首次就是它
        if (anchorMs > afterMs) return untilOk(anchorMs)

        // Intervals below 1 count as 1, so the helpers never divide by zero or stand still.
        val interval = rule.interval.coerceAtLeast(1)
        // Any freq not matched below is treated as yearly, and a null from any branch ends the
        // call with null.
        val cand = when (rule.freq) {
            "daily" ->
                dailyNext(anchorMs, interval, maxOf(afterMs, anchorMs - 1), timeZone)

            "weekly" ->
                weeklyNext(
                    anchorMs, interval, maxOf(afterMs, anchorMs - 1), timeZone,
                    rule.byWeekday,
                )

            "monthly" ->
                monthlyNext(anchorMs, interval, maxOf(afterMs, anchorMs - 1), timeZone)

            "yearly" ->
                yearlyNext(anchorMs, interval, maxOf(afterMs, anchorMs - 1), timeZone)

            "lunar_yearly" ->
                LunarCalendar.nextYearly(anchorMs, maxOf(afterMs, anchorMs - 1), timeZone)

            else ->
                yearlyNext(anchorMs, interval, maxOf(afterMs, anchorMs - 1), timeZone)
        } ?: return null
        return untilOk(cand)
    }

    /**
     * [ms] 所在自然日内的那次发生时刻；当天没有则 null。
     */
    fun occurrenceOnToday(anchorMs: Long, rule: Recurrence, ms: Long, timeZone: TimeZone): Long? {
        val startOfDay = Calendar.getInstance(timeZone).apply {
            timeInMillis = ms; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Searching from one millisecond before midnight lets an occurrence exactly at midnight
        // count; a result on a later day is then rejected.
        val t = nextOccurrence(anchorMs, rule, startOfDay - 1, timeZone) ?: return null
        return t.takeIf { localDayNumber(it, timeZone) == localDayNumber(ms, timeZone) }
    }

    private fun dailyNext(anchorMs: Long, interval: Int, from: Long, tz: TimeZone): Long {
        val a = localDayNumber(anchorMs, tz); val b = localDayNumber(from, tz)
        // k starts at the whole-interval gap in local days, and is at least 1. With anchor day 0,
        // interval 3 and from on day 10, k=3 gives day 9, which is too early, so k=4 gives day 12.
        var k = maxOf(1, ((b - a) / interval).toInt())
        var cand = atDayOffset(anchorMs, k * interval, tz)
        var guard = 0
        while (cand <= from && guard++ < 400) { k++; cand = atDayOffset(anchorMs, k * interval, tz) }
        return cand
    }

    private fun weeklyNext(
        anchorMs: Long, interval: Int, from: Long, tz: TimeZone, ruleWeekdays: List<Int>,
    ): Long? {
        val base = localDayNumber(anchorMs, tz)
        // With no weekdays given, only the anchor's own weekday repeats.
        val wd = ruleWeekdays.ifEmpty { listOf(isoWeekday(base)) }
        var d = maxOf(base, localDayNumber(from, tz))
        repeat(800) {
            val off = d - base
            val week = off / 7
            // Weeks are 7-day blocks counted from the anchor day, not calendar weeks. With
            // interval 2, days 0–6 and 14–20 qualify, but days 7–13 do not.
            if (week % interval == 0L && isoWeekday(d) in wd) {
                val cand = atDayOffset(anchorMs, off.toInt(), tz)
                if (cand > from) return cand
            }
            d++
        }
        return null
    }

    private fun monthlyNext(anchorMs: Long, interval: Int, from: Long, tz: TimeZone): Long {
        val a = Calendar.getInstance(tz).apply { timeInMillis = anchorMs }
        val f = Calendar.getInstance(tz).apply { timeInMillis = from }
        val monthsApprox = (f.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 +
            (f.get(Calendar.MONTH) - a.get(Calendar.MONTH))
        // Rounds the month gap down to a multiple of interval, never below 0, then adds intervals
        // until the result is past from.
        var k = maxOf(0, (monthsApprox / interval) * interval)
        var cand = addClamped(anchorMs, Calendar.MONTH, k, tz)
        var guard = 0
        while (cand <= from && guard++ < 400) { k += interval; cand = addClamped(anchorMs, Calendar.MONTH, k, tz) }
        return cand
    }

    private fun yearlyNext(anchorMs: Long, interval: Int, from: Long, tz: TimeZone): Long {
        val a = Calendar.getInstance(tz).apply { timeInMillis = anchorMs }
        val f = Calendar.getInstance(tz).apply { timeInMillis = from }
        val yearsApprox = f.get(Calendar.YEAR) - a.get(Calendar.YEAR)
        // Same scheme as monthlyNext, in years; a Feb 29 anchor lands on Feb 28 in other years.
        var k = maxOf(0, (yearsApprox / interval) * interval)
        var cand = addClamped(anchorMs, Calendar.YEAR, k, tz)
        var guard = 0
        while (cand <= from && guard++ < 200) { k += interval; cand = addClamped(anchorMs, Calendar.YEAR, k, tz) }
        return cand
    }

    /**
     * Adds to the anchor afresh for each k, so Calendar's clamping (Jan 31 plus one month gives
     * the end of February) does not carry into later months.
     */
    private fun addClamped(anchorMs: Long, field: Int, amount: Int, tz: TimeZone): Long =
        Calendar.getInstance(tz).apply {
            timeInMillis = anchorMs
            add(field, amount)
        }.timeInMillis

    private fun atDayOffset(anchorMs: Long, dayOffset: Int, tz: TimeZone): Long =
        Calendar.getInstance(tz).apply {
            timeInMillis = anchorMs
            add(Calendar.DAY_OF_MONTH, dayOffset)
        }.timeInMillis

    /** 0=1970-01-01（Thursday）。1=Monday…7=Sunday */
    private fun isoWeekday(dayNumber: Long): Int = (((dayNumber + 3) % 7) + 7).toInt() % 7 + 1
}
