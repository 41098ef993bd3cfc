/*
 * Checks how TimingCalculator.of turns an event and a clock instant into a Timing (status, verb,
 * the primary, secondary and unit texts, days and progress), and how meta and recurrenceLabel
 * format it. Each test builds an event, asks for its Timing at a chosen instant and compares the
 * visible fields. One-off countdowns, elapsed targets, all-day calendar-day counting and weekly
 * recurrences each get their own case. No test changes shared state, so they can run in any order.
 */
package plan.jiyiho.cn.daymark.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TimingCalculatorTest {
    /**
     * Most targets below are written as millisecond offsets from this instant.
     */
    private val now = at(2026, 5, 14, 10, 30) // Thursday

    /**
     * Collects the four display strings in reading order, so one assertEquals checks a whole
     * layout.
     */
    private fun shown(t: Timing) = listOf(t.verb, t.primary, t.secondary, t.unit)

    @Test fun countdownLayoutFollowsLargestUnit() {
        // 90_061_000 ms is one day (86_400_000) plus 3_661_000 ms, which is 1 h 1 min 1 s. The day
        // count becomes the unpadded primary and the rest becomes "01:01:01".
        val t = TimingCalculator.of(event("e", now + 90_061_000), now)
        assertEquals(Timing.Status.UPCOMING, t.status)
        assertEquals(90_061_000L, t.diff)
        assertEquals(listOf("还有", "1", "01:01:01", "天"), shown(t))
        // The largest non-zero unit becomes the two-digit primary. For example, 7_384_000 ms is 2
        // h 3 min 4 s, giving "02" and "03:04". Likewise 330_000 ms is 5 min 30 s, and 7_000 ms
        // leaves only seconds with an empty secondary.
        assertEquals(listOf("还有", "02", "03:04", "时"), shown(TimingCalculator.of(event("e", now + 7_384_000), now)))
        assertEquals(listOf("还有", "05", "30 秒", "分"), shown(TimingCalculator.of(event("e", now + 330_000), now)))
        assertEquals(listOf("还有", "07", "", "秒"), shown(TimingCalculator.of(event("e", now + 7_000), now)))
    }

    @Test fun pastTargetCountsUpWithFullProgress() {
        // The target is 3 days past and the event was created 9 days ago. Once the target has
        // passed, the days count up and progress stays full.
        val t = TimingCalculator.of(event("e", now - 3 * 86_400_000L, createdAt = now - 9 * 86_400_000L), now)
        assertEquals(Timing.Status.ELAPSED, t.status)
        assertEquals(3L, t.days)
        assertEquals("已经", t.verb)
        assertEquals(1f, t.progress, 0f)
    }

    @Test fun progressIsShareOfTimeFromCreation() {
        // Created 1 day ago with the target 3 days ahead gives 1 of 4 days gone, so progress is
        // 0.25.
        val t = TimingCalculator.of(event("e", now + 3 * 86_400_000L, createdAt = now - 86_400_000L), now)
        assertEquals(0.25f, t.progress, 1e-6f)
    }

    @Test fun allDayCountsCalendarDays() {
        // An all-day target on the current calendar date counts as ONGOING and today, with blank
        // secondary and unit.
        val today = TimingCalculator.of(event("e", at(2026, 5, 14), allDay = true), now)
        assertTrue(today.today)
        assertEquals(Timing.Status.ONGOING, today.status)
        assertEquals(listOf("就是今天", "今天", "", ""), shown(today))
        // 23:30 the evening before still counts one calendar day, not half an hour.
        val tomorrow = TimingCalculator.of(event("e", at(2026, 5, 15), allDay = true), at(2026, 5, 14, 23, 30))
        assertFalse(tomorrow.today)
        assertEquals(listOf("还有", "1", "", "天"), shown(tomorrow))
        // From the 12th to the 14th is two calendar days, regardless of the 10:30 clock time.
        val past = TimingCalculator.of(event("e", at(2026, 5, 12), allDay = true), now)
        assertEquals(Timing.Status.ELAPSED, past.status)
        assertEquals(listOf("已经", "2", "", "天"), shown(past))
    }

    @Test fun allDayProgressInWholeDays() {
        // Time of day is dropped on both ends. From the 10th to the 14th is 4 days and from the
        // 10th to the 20th is 10, so progress is 0.4.
        val e = event("e", at(2026, 5, 20), allDay = true, createdAt = at(2026, 5, 10, 18))
        assertEquals(0.4f, TimingCalculator.of(e, at(2026, 5, 14, 23)).progress, 1e-6f)
    }

    @Test fun periodicShowsTimeSinceTodaysOccurrenceOrUntilNext() {
        // A weekly rule starting Monday the 4th at 09:00. At Monday the 11th, 10:00, that day's
        // 09:00 occurrence is the reference: ELAPSED, one hour since, with full progress. At
        // Sunday 10:00 the reference is the next Monday 09:00, 23 hours ahead.
        val e = event("w", at(2026, 5, 4, 9), EventMode.PERIODIC, recurrence = Recurrence("weekly"))
        val monday = TimingCalculator.of(e, at(2026, 5, 11, 10))
        assertEquals(Timing.Status.ELAPSED, monday.status)
        assertEquals(at(2026, 5, 11, 9), monday.referenceAt)
        assertEquals(listOf("已经", "01", "00:00", "时"), shown(monday))
        assertEquals(1f, monday.progress, 0f)
        val sunday = TimingCalculator.of(e, at(2026, 5, 10, 10))
        assertEquals(at(2026, 5, 11, 9), sunday.referenceAt)
        assertEquals(listOf("还有", "23", "00:00", "时"), shown(sunday))
    }

    @Test fun periodicPastUntilHasEnded() {
        // The rule's until falls on the 5th, before now, so no occurrence is left and the status
        // is ENDED.
        val rule = Recurrence("weekly", until = at(2026, 5, 5))
        val t = TimingCalculator.of(event("w", at(2026, 5, 4, 9), EventMode.PERIODIC, recurrence = rule), now)
        assertEquals(Timing.Status.ENDED, t.status)
        assertEquals("已结束", t.verb)
    }

    @Test fun periodicAllDayCountsDaysToNextOccurrence() {
        // All-day weekly from Monday the 4th. From Saturday the 9th the next Monday is 2 calendar
        // days away, and on Monday the 11th at 15:00 it counts as today.
        val e = event("w", at(2026, 5, 4), EventMode.PERIODIC, allDay = true, recurrence = Recurrence("weekly"))
        assertEquals(listOf("还有", "2", "", "天"), shown(TimingCalculator.of(e, at(2026, 5, 9, 12))))
        assertTrue(TimingCalculator.of(e, at(2026, 5, 11, 15)).today)
    }

    @Test fun metaShowsTimeUnlessAllDayOrMidnight() {
        // The target is one hour after now (11:30). meta shows month, day, weekday and time,
        // dateFull adds the year, and an all-day event omits the time.
        val timed = TimingCalculator.of(event("e", now + 3_600_000), now)
        assertEquals("5月14日 周四 11:30", TimingCalculator.meta(timed, ZONE))
        assertEquals("2026年5月14日 周四 11:30", TimingCalculator.meta(timed, ZONE, dateFull = true))
        val allDay = TimingCalculator.of(event("e", at(2026, 5, 14), allDay = true), now)
        assertEquals("5月14日 周四", TimingCalculator.meta(allDay, ZONE))
    }

    @Test fun recurrenceLabels() {
        // Labels are built from the event's start (15 May 09:00). No rule gives "不重复", byWeekday 1
        // maps to 周一, and monthly with interval 2 and yearly take the day and month from that
        // start.
        fun label(r: Recurrence?) = TimingCalculator.recurrenceLabel(event("w", at(2026, 5, 15, 9), EventMode.PERIODIC, recurrence = r))
        assertEquals("不重复", label(null))
        assertEquals("每周一 09:00", label(Recurrence("weekly", byWeekday = listOf(1))))
        assertEquals("每2月15日 09:00", label(Recurrence("monthly", interval = 2)))
        assertEquals("每年5月15日 09:00", label(Recurrence("yearly")))
    }
}
