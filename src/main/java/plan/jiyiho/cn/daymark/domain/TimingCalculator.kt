/*
 * Turns a DaymarkEvent and an instant into a Timing snapshot. Every calendar step uses the event's
 * zone, which zoneOf resolves. `of` hands all-day events to allDayOf. For other events it finds a
 * distance to the target, or to today's or the next recurrence occurrence from RecurrenceMath. It
 * splits that distance into day, hour, minute and second fields, then picks the display strings, a
 * verb and a progress fraction. The other helpers format instants as Chinese date, weekday and
 * time labels and describe recurrence rules. They share only the constant WEEKDAYS table, so calls
 * can come in any order.
 */
package plan.jiyiho.cn.daymark.domain

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** 实时计时引擎：根据目标事件与当前时间生成一份完整的展示快照，按目标时区计算。 */
object TimingCalculator {

    /**
     * Index is Calendar.DAY_OF_WEEK minus one: Calendar numbers Sunday as 1, so index 0 is 周日.
     */
    private val WEEKDAYS = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    /**
     * Every value derived in one call uses the single `now` argument, so the fields of a snapshot
     * always agree with each other.
     */
    fun of(event: DaymarkEvent, now: Long = System.currentTimeMillis()): Timing {
        val zone = zoneOf(event.timezone)
        if (event.allDay) return allDayOf(event, now, zone)
        var target = event.targetAt
        var distanceMs: Long
        // Status starts as UPCOMING and changes only in the elapsed or ended branches, so this
        // timed path never yields ONGOING.
        var status = Timing.Status.UPCOMING

        when (event.mode) {
            EventMode.PERIODIC -> {
                // 今天的这一次出现落在现在或已经过去 → 显示距今天那一次已过去多久；
                // 否则显示距离下一次还剩多久；没有下一次则为已结束。
                val today = event.recurrence?.let { RecurrenceMath.occurrenceOnToday(event.targetAt, it, now, zone) }
                val next = event.recurrence?.let { RecurrenceMath.nextOccurrence(event.targetAt, it, now, zone) }
                when {
                    // Example: today's occurrence is 09:00 and now is 10:30, so the target becomes
                    // 09:00 with 1.5 h ELAPSED. At 08:00, today's occurrence is still ahead, so
                    // the code falls through to `next`.
                    today != null && today <= now -> {
                        target = today
                        distanceMs = now - today
                        status = Timing.Status.ELAPSED
                    }
                    // Reached when the recurrence is missing or has no further occurrence; a
                    // distance of 0 renders as "00" with unit 秒.
                    next == null -> {
                        distanceMs = 0L
                        status = Timing.Status.ENDED
                    }
                    else -> {
                        target = next
                        // The clamp keeps the distance non-negative even if `next` is slightly
                        // before `now`.
                        distanceMs = (next - now).coerceAtLeast(0L)
                    }
                }
            }
            EventMode.DATE -> {
                val diff = event.targetAt - now
                if (diff >= 0L) {
                    distanceMs = diff
                } else {
                    // For past dates the distance stays positive; the direction is carried only by
                    // ELAPSED.
                    distanceMs = -diff
                    status = Timing.Status.ELAPSED
                }
            }
        }

        // Example: distanceMs = 90_061_000 ms gives 1 day, 1 h, 1 min, 1 s, shown as "1" + "01:01:01" +
        // "天". The largest non-zero unit picks the layout.
        val days = distanceMs / 86_400_000L
        // Each field is the remainder inside the next larger unit, so hours stay within 0–23 and
        // minutes and seconds within 0–59.
        val hours = (distanceMs % 86_400_000L) / 3_600_000L
        val minutes = (distanceMs % 3_600_000L) / 60_000L
        val seconds = (distanceMs % 60_000L) / 1_000L

        // Example: 3_723_000 ms has days 0 and hours 1, giving "01", "02:03", "时".
        val (number, sep, unit) = when {
            days > 0 -> Triple(days.toString(), pad(hours) + ":" + pad(minutes) + ":" + pad(seconds), "天")
            hours > 0 -> Triple(pad(hours), pad(minutes) + ":" + pad(seconds), "时")
            // Example: 125_000 ms gives "02", "05 秒", "分".
            minutes > 0 -> Triple(pad(minutes), pad(seconds) + " 秒", "分")
            else -> Triple(pad(seconds), "", "秒")
        }

        val verb = when (status) {
            Timing.Status.ENDED -> "已结束"
            Timing.Status.ONGOING, Timing.Status.ELAPSED -> "已经"
            Timing.Status.UPCOMING -> "还有"
        }

        // Progress is the share of the time from createdAt to targetAt that has passed. Example:
        // created at 0, target 100_000, now 25_000 gives 0.25.
        val progress = if (event.mode == EventMode.PERIODIC || event.targetAt <= now) {
            // 周期事件或目标已过时进度为满。
            1.0f
        } else {
            // The floor of 1 prevents division by zero when the target equals the creation time.
            val total = (event.targetAt - event.createdAt).coerceAtLeast(1L)
            val elapsed = (now - event.createdAt).toFloat()
            (elapsed / total).coerceIn(0f, 1f)
        }

        return Timing(
            referenceAt = target, diff = distanceMs, days = days, hours = hours,
            minutes = minutes, seconds = seconds, primary = number, secondary = sep,
            unit = unit, verb = verb, progress = progress,
            status = status, allDay = false,
        )
    }

    /** 全天事件按自然日计算，不显示时分秒。 */
    private fun allDayOf(event: DaymarkEvent, now: Long, zone: TimeZone): Timing {
        // A periodic event prefers today's occurrence and only then the next one; the result is
        // null when neither exists or the recurrence is null.
        val target = when (event.mode) {
            EventMode.PERIODIC ->
                event.recurrence?.let { RecurrenceMath.occurrenceOnToday(event.targetAt, it, now, zone) }
                    ?: event.recurrence?.let { RecurrenceMath.nextOccurrence(event.targetAt, it, now, zone) }
            EventMode.DATE -> event.targetAt
        }
        val status: Timing.Status
        val days: Long
        if (target == null) {
            status = Timing.Status.ENDED
            days = 0L
        } else {
            // This counts calendar days, not 24-hour spans. For example, 23:59 to 00:01 the next
            // day counts as 1.
            val diff = epochDay(target, zone) - epochDay(now, zone)
            if (event.mode == EventMode.PERIODIC) {
                days = diff
                // A periodic diff of 0 or less becomes ONGOING, which covers today's occurrence.
                status = if (diff > 0L) Timing.Status.UPCOMING else Timing.Status.ONGOING
            } else if (diff >= 0L) {
                days = diff
                status = if (diff == 0L) Timing.Status.ONGOING else Timing.Status.UPCOMING
            } else {
                days = -diff
                status = Timing.Status.ELAPSED
            }
        }
        // Only a zero-day, non-ended result shows "今天" with an empty unit and the label "就是今天".
        val todayFull = days == 0L && status != Timing.Status.ENDED
        val statusLabel = when {
            status == Timing.Status.ENDED -> "已结束"
            todayFull -> "就是今天"
            status == Timing.Status.UPCOMING -> "还有"
            else -> "已经"
        }
        val progress = if (event.mode == EventMode.DATE && status == Timing.Status.UPCOMING) {
            // The same fraction as the timed path, measured in whole days and also floored at 1.
            val total = (epochDay(event.targetAt, zone) - epochDay(event.createdAt, zone)).coerceAtLeast(1L)
            val elapsed = (epochDay(now, zone) - epochDay(event.createdAt, zone)).toFloat()
            (elapsed / total).coerceIn(0f, 1f)
        } else 1f
        return Timing(
            referenceAt = target ?: event.targetAt, diff = days * 86_400_000L,
            days = days, hours = 0L, minutes = 0L, seconds = 0L,
            primary = if (todayFull) "今天" else days.toString(),
            secondary = "", unit = if (todayFull) "" else "天",
            verb = statusLabel, progress = progress,
            status = status, allDay = true,
        )
    }

    /** 把一个时刻换算成它在该时区中的自然日序号（用于按日期相减）。 */
    private fun epochDay(ms: Long, zone: TimeZone): Long {
        // Reads the local year, month and day, rebuilds that date at UTC midnight, and divides by
        // a day's milliseconds. The result is a day count that DST and zone offsets cannot shift.
        val c = Calendar.getInstance(zone)
        c.timeInMillis = ms
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Clearing zeroes the hour through millisecond fields, which would otherwise keep the
        // current clock time and shift the quotient.
        utc.clear()
        utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        return utc.timeInMillis / 86_400_000L
    }

    /**
     * Pads to at least two digits; values of 100 or more are printed in full, not cut.
     */
    fun pad(value: Long): String = String.format(Locale.CHINA, "%02d", value)

    /** 格式化一个本地墙钟时刻，如“5月14日 周四 10:30”（含年则在前面加年份）。 */
    fun moment(ms: Long, zone: TimeZone = TimeZone.getDefault(), withYear: Boolean = false): String {
        val c = Calendar.getInstance(zone)
        c.timeInMillis = ms
        val mo = c.get(Calendar.MONTH) + 1
        val d = c.get(Calendar.DAY_OF_MONTH)
        val wd = WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1]
        val h = pad(c.get(Calendar.HOUR_OF_DAY).toLong())
        val mi = pad(c.get(Calendar.MINUTE).toLong())
        val date = if (withYear) "${c.get(Calendar.YEAR)}年${mo}月${d}日" else "${mo}月${d}日"
        return "$date $wd $h:$mi"
    }

    /** 仅日期部分，如“5月14日 周四”。 */
    fun dateOf(ms: Long, zone: TimeZone = TimeZone.getDefault(), withYear: Boolean = false): String {
        val c = Calendar.getInstance(zone)
        c.timeInMillis = ms
        val mo = c.get(Calendar.MONTH) + 1
        val d = c.get(Calendar.DAY_OF_MONTH)
        val wd = WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1]
        val date = if (withYear) "${c.get(Calendar.YEAR)}年${mo}月${d}日" else "${mo}月${d}日"
        return "$date $wd"
    }

    /** 时间说明行：带具体时刻的用“日期 + 时间”；全天事件与零点只显示日期。 */
    fun meta(timing: Timing, zone: TimeZone = TimeZone.getDefault(), dateFull: Boolean = false): String =
        if (timing.allDay || isMidnight(timing.referenceAt, zone)) dateOf(timing.referenceAt, zone, dateFull)
        else moment(timing.referenceAt, zone, dateFull)

    /** 该时刻在目标时区的本地时分是否为 00:00。 */
    fun isMidnight(ms: Long, zone: TimeZone = TimeZone.getDefault()): Boolean {
        val c = Calendar.getInstance(zone)
        c.timeInMillis = ms
        // Seconds are ignored, so 00:00:45 still counts as midnight.
        return c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
    }

    /** 中文日期，如“2026年5月22日”。 */
    fun day(ms: Long, zone: TimeZone = TimeZone.getDefault()): String {
        val c = Calendar.getInstance(zone)
        c.timeInMillis = ms
        return "${c.get(Calendar.YEAR)}年${c.get(Calendar.MONTH) + 1}月${c.get(Calendar.DAY_OF_MONTH)}日"
    }

    /** 周几的中文名，如“周四”，按给定时区解析。 */
    fun weekdayLabel(ms: Long, zone: TimeZone = TimeZone.getDefault()): String {
        val c = Calendar.getInstance(zone)
        c.timeInMillis = ms
        return WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1]
    }

    /** 周期事件的人类可读重复规则，如“每月15日 09:00”。 */
    fun recurrenceLabel(event: DaymarkEvent): String {
        val rrule = event.recurrence ?: return "不重复"
        val zone = zoneOf(event.timezone)
        val cal = Calendar.getInstance(zone)
        cal.timeInMillis = event.targetAt
        val time = "${pad(cal.get(Calendar.HOUR_OF_DAY).toLong())}:${pad(cal.get(Calendar.MINUTE).toLong())}"
        // An interval of 1 yields "每"; an interval of 2 yields "每2", so a daily rule reads "每2天".
        val every = if (rrule.interval > 1) "每${rrule.interval}" else "每"
        val day = cal.get(Calendar.DAY_OF_MONTH)
        // Any frequency not matched here, including yearly, uses the month-and-day yearly form.
        return when (rrule.freq) {
            "lunar_yearly" -> "每年农历${LunarCalendar.label(event.targetAt, zone)} $time"
            "daily" -> "${every}天 $time"
            "weekly" -> {
                // byWeekday uses ISO numbering with 1 as Monday. Only its first entry is shown,
                // and an empty list falls back to targetAt's weekday.
                val dow = rrule.byWeekday.firstOrNull()?.let { isoWeekdayLabel(it) }
                    ?: weekdayLabel(event.targetAt, zone)
                "$every$dow $time"
            }
            "monthly" -> "${every}月${day}日 $time"
            else -> "${every}年${cal.get(Calendar.MONTH) + 1}月${day}日 $time"
        }
    }

    fun isoWeekdayLabel(iso: Int): String = when (iso) {
        // Any value outside 1–6, including 7 and 0, maps to 周日.
        1 -> "周一"; 2 -> "周二"; 3 -> "周三"; 4 -> "周四"; 5 -> "周五"; 6 -> "周六"; else -> "周日"
    }

    /**
     * TimeZone.getTimeZone returns GMT for an unknown ID. A GMT result for any other ID is
     * therefore treated as unrecognized and replaced by the device default, as is a blank ID.
     */
    fun zoneOf(id: String): TimeZone =
        if (id.isBlank()) TimeZone.getDefault() else TimeZone.getTimeZone(id)
            .let { tz -> if (tz.id == "GMT" && id != "GMT") TimeZone.getDefault() else tz }
}
