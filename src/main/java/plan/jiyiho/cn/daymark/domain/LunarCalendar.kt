package plan.jiyiho.cn.daymark.domain

import android.icu.util.ChineseCalendar
import java.util.Calendar
import java.util.TimeZone

/** 农历换算：按农历月日每年重复的下一次发生时刻，以及“八月十五”式的农历月日名。 */
object LunarCalendar {

    private val MONTHS = arrayOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")
    private val DIGITS = arrayOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")

    /**
     * 严格晚于 [afterMs]、与锚点农历月日相同的第一个时刻（取锚点的本地时分秒）。
     * 闰月锚点在没有该闰月的年份落到同名的平月；三十日在小月落到二十九日。
     */
    fun nextYearly(anchorMs: Long, afterMs: Long, zone: TimeZone): Long? {
        val anchor = chinese(anchorMs, zone)
        val month = anchor.get(ChineseCalendar.MONTH)
        val leap = anchor.get(ChineseCalendar.IS_LEAP_MONTH) == 1
        val day = anchor.get(ChineseCalendar.DAY_OF_MONTH)
        val clock = Calendar.getInstance(zone).apply { timeInMillis = anchorMs }
        val firstYear = chinese(afterMs, zone).get(ChineseCalendar.EXTENDED_YEAR)
        // The occurrence in the lunar year of afterMs may already be past; the next year's is not.
        for (year in firstYear..firstYear + 2) {
            val start = (if (leap) monthStart(year, month, true, zone) else null)
                ?: monthStart(year, month, false, zone) ?: continue
            start.set(ChineseCalendar.DAY_OF_MONTH, minOf(day, start.getActualMaximum(ChineseCalendar.DAY_OF_MONTH)))
            val cand = Calendar.getInstance(zone).apply {
                timeInMillis = start.timeInMillis
                set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY))
                set(Calendar.MINUTE, clock.get(Calendar.MINUTE))
                set(Calendar.SECOND, clock.get(Calendar.SECOND))
                set(Calendar.MILLISECOND, clock.get(Calendar.MILLISECOND))
            }.timeInMillis
            if (cand > afterMs) return cand
        }
        return null
    }

    /** 该时刻在 [zone] 中的农历月日，如“八月十五”“正月初一”“闰四月初五”。 */
    fun label(ms: Long, zone: TimeZone): String {
        val c = chinese(ms, zone)
        val leap = if (c.get(ChineseCalendar.IS_LEAP_MONTH) == 1) "闰" else ""
        val d = c.get(ChineseCalendar.DAY_OF_MONTH)
        val day = when {
            d <= 10 -> "初" + DIGITS[d - 1]
            d < 20 -> "十" + DIGITS[d - 11]
            d == 20 -> "二十"
            d < 30 -> "廿" + DIGITS[d - 21]
            else -> "三十"
        }
        return "$leap${MONTHS[c.get(ChineseCalendar.MONTH)]}月$day"
    }

    private fun chinese(ms: Long, zone: TimeZone): ChineseCalendar =
        ChineseCalendar(android.icu.util.TimeZone.getTimeZone(zone.id)).apply { timeInMillis = ms }

    /** 农历 [year] 年 [month] 月（闰月另计）初一零点；该年没有这个闰月时为 null。 */
    private fun monthStart(year: Int, month: Int, leap: Boolean, zone: TimeZone): ChineseCalendar? {
        val c = ChineseCalendar(android.icu.util.TimeZone.getTimeZone(zone.id))
        c.clear()
        c.set(ChineseCalendar.EXTENDED_YEAR, year)
        c.set(ChineseCalendar.MONTH, month)
        c.set(ChineseCalendar.IS_LEAP_MONTH, if (leap) 1 else 0)
        c.set(ChineseCalendar.DAY_OF_MONTH, 1)
        // Reading the fields back resolves them; a missing leap month resolves to another month.
        val ok = c.get(ChineseCalendar.MONTH) == month && (c.get(ChineseCalendar.IS_LEAP_MONTH) == 1) == leap
        return c.takeIf { ok }
    }
}
