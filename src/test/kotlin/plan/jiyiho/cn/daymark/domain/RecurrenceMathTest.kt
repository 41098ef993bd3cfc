/*
 * Checks RecurrenceMath.nextOccurrence and occurrenceOnToday for weekly, monthly, yearly and lunar
 * yearly rules, together with LunarCalendar labels and the recurrence label text. Each case fixes
 * an anchor time and an after time in Asia/Shanghai with at, then compares the result with the
 * expected wall-clock time. The cases cover month-end clamping, Feb 29, an until cut-off, lunar
 * leap months and lunar day 30. Robolectric is used so that android.icu is available.
 */
package plan.jiyiho.cn.daymark.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Robolectric for android.icu (lunar rules). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RecurrenceMathTest {
    /**
     * Runs in the Shanghai zone; as the tests show, an anchor ahead of after is returned as is, an
     * after equal to an occurrence yields the next one, and an ended series gives null.
     */
    private fun next(anchor: Long, rule: Recurrence, after: Long) =
        RecurrenceMath.nextOccurrence(anchor, rule, after, ZONE)

    @Test fun anchorStillAheadIsTheFirstOccurrence() {
        val anchor = at(2026, 3, 1, 9)
        assertEquals(anchor, next(anchor, Recurrence("monthly"), at(2026, 2, 1)))
    }

    @Test fun weeklyOnChosenWeekdaysAtAnchorTime() {
        // 2026-01-01 is a Thursday; rule: Monday and Wednesday (ISO 1, 3).
        val anchor = at(2026, 1, 1, 9)
        val rule = Recurrence("weekly", byWeekday = listOf(1, 3))
        // From Thursday 1 Jan the next Monday is 5 Jan; after 5 Jan 09:00 the next match is
        // Wednesday 7 Jan.
        assertEquals(at(2026, 1, 5, 9), next(anchor, rule, anchor))
        assertEquals(at(2026, 1, 7, 9), next(anchor, rule, at(2026, 1, 5, 9)))
    }

    @Test fun biweeklyWithoutWeekdaysUsesAnchorWeekday() {
        val anchor = at(2026, 1, 1, 9)
        // With interval 2 and no weekdays, Thursday 1 Jan plus two weeks gives Thursday 15 Jan.
        assertEquals(at(2026, 1, 15, 9), next(anchor, Recurrence("weekly", interval = 2), anchor))
    }

    @Test fun monthlyClampsToMonthEndThenReturnsToAnchorDay() {
        val anchor = at(2026, 1, 31, 8)
        // February 2026 has 28 days, so the 31st is clamped to the 28th; the following month goes
        // back to the 31st.
        assertEquals(at(2026, 2, 28, 8), next(anchor, Recurrence("monthly"), anchor))
        assertEquals(at(2026, 3, 31, 8), next(anchor, Recurrence("monthly"), at(2026, 2, 28, 8)))
    }

    @Test fun yearlyFeb29FallsOnFeb28InCommonYears() {
        val anchor = at(2024, 2, 29, 10)
        assertEquals(at(2025, 2, 28, 10), next(anchor, Recurrence("yearly"), anchor))
        // From 1 Mar 2027 the next Feb 29 is in 2028, a leap year.
        assertEquals(at(2028, 2, 29, 10), next(anchor, Recurrence("yearly"), at(2027, 3, 1)))
    }

    @Test fun untilStopsTheSeries() {
        val rule = Recurrence("monthly", until = at(2026, 2, 1))
        // The next monthly date, 15 Feb, is after until on 1 Feb, so there is none.
        assertNull(next(at(2026, 1, 15, 8), rule, at(2026, 1, 15, 8)))
    }

    @Test fun occurrenceOnTodayOnlyOnMatchingDay() {
        val anchor = at(2026, 1, 5, 9) // Monday
        val rule = Recurrence("weekly")
        // 12 Jan is a Monday like the anchor, so even at 23:00 today's occurrence is 09:00; 13 Jan
        // is a Tuesday and gives null.
        assertEquals(at(2026, 1, 12, 9), RecurrenceMath.occurrenceOnToday(anchor, rule, at(2026, 1, 12, 23), ZONE))
        assertNull(RecurrenceMath.occurrenceOnToday(anchor, rule, at(2026, 1, 13, 8), ZONE))
    }

    @Test fun lunarYearlyFollowsTheLunarDate() {
        // 中秋 (八月十五): 2025-10-06, 2026-09-25.
        val anchor = at(2025, 10, 6, 20)
        assertEquals("八月十五", LunarCalendar.label(anchor, ZONE))
        assertEquals("正月初一", LunarCalendar.label(at(2026, 2, 17), ZONE))
        assertEquals(at(2026, 9, 25, 20), next(anchor, Recurrence("lunar_yearly"), anchor))
        val e = event("m", anchor, EventMode.PERIODIC, recurrence = Recurrence("lunar_yearly"))
        assertEquals("每年农历八月十五 20:00", TimingCalculator.recurrenceLabel(e))
    }

    @Test fun lunarLeapMonthFallsBackToTheNormalMonth() {
        // 2025-07-25 is 闰六月初一; 2026 has no leap sixth month.
        val anchor = at(2025, 7, 25, 7)
        assertEquals("闰六月初一", LunarCalendar.label(anchor, ZONE))
        val n = next(anchor, Recurrence("lunar_yearly"), anchor)!!
        assertEquals("六月初一", LunarCalendar.label(n, ZONE))
        // Only the label and the year range are checked, not the exact day.
        assertTrue(n > at(2026, 1, 1) && n < at(2027, 1, 1))
    }

    @Test fun lunarDay30ClampsInA29DayMonth() {
        // 除夕 2024-02-09 was 腊月三十; 腊月 of the next lunar year has 29 days (除夕 2025-01-28).
        val anchor = at(2024, 2, 9, 20)
        assertEquals("腊月三十", LunarCalendar.label(anchor, ZONE))
        // Day 30 is clamped to day 29, the last day of that lunar month.
        assertEquals(at(2025, 1, 28, 20), next(anchor, Recurrence("lunar_yearly"), anchor))
    }
}
