/*
 * Checks EventOrdering.sorted: pinned events first, then upcoming ones nearest first, then past
 * ones most recent first. With manual order on, the unpinned events follow sortOrder instead.
 * Times are fixed at Thursday noon in Asia/Shanghai through at.
 */
package plan.jiyiho.cn.daymark.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class EventOrderingTest {
    private val now = at(2026, 5, 14, 12) // Thursday
    private val day = 86_400_000L

    private fun ids(list: List<DaymarkEvent>, manual: Boolean = false) =
        EventOrdering.sorted(list, now, manual).map { it.id }

    @Test fun pinnedThenUpcomingNearestThenMostRecentlyPassed() {
        val list = listOf(
            event("a", now + 2 * day), event("d", now - 3 * day), event("b", now + day),
            event("c", now - day), event("p", now - 10 * day, pinned = true),
        )
        // p is pinned; b at +1 day and a at +2 days are upcoming; c at -1 day comes before d at -3
        // days.
        assertEquals(listOf("p", "b", "a", "c", "d"), ids(list))
    }

    @Test fun manualOrderRanksAfterPinned() {
        val list = listOf(
            event("a", now + 2 * day, sortOrder = 1.0), event("b", now + day, sortOrder = 2.0),
            event("c", now - day, sortOrder = 0.5), event("p", now - day, pinned = true, sortOrder = 9.0),
        )
        // Manual order sorts by sortOrder 0.5, 1.0, 2.0 to give c, a, b; p still leads even though
        // its sortOrder is 9.0.
        assertEquals(listOf("p", "c", "a", "b"), ids(list, manual = true))
        assertEquals(listOf("p", "b", "a", "c"), ids(list, manual = false))
    }

    @Test fun todaysPeriodicAndAllDayTodayStayAhead() {
        val weekly = event("w", at(2026, 5, 7, 9), EventMode.PERIODIC, recurrence = Recurrence("weekly"))
        val list = listOf(
            event("e", at(2026, 5, 14, 8)), event("b", now + day), weekly,
            event("t", at(2026, 5, 14), allDay = true),
        )
        // w passed at 09:00 today and t is today: both distance 0, tie broken by id.
        assertEquals(listOf("t", "w", "b", "e"), ids(list))
        // The weekly event's reference time is its next occurrence, one week after today's 09:00.
        assertEquals(at(2026, 5, 21, 9), EventOrdering.referenceAt(weekly, now))
    }
}
