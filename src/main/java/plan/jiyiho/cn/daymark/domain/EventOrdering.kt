/*
 * Orders event lists by pin state, then by manual rank if enabled, then upcoming before elapsed,
 * then by closeness in time, with id as the last tie-break. referenceAt gives the moment each
 * event is measured against. sorted builds one key per event before sorting, then runs a single
 * comparator chain over those cached keys.
 */
package plan.jiyiho.cn.daymark.domain

import java.util.Calendar
import java.util.TimeZone

/** 列表排序：纯函数。 */
object EventOrdering {
    const val META_MANUAL = "event_order_manual"

    /**
     * 排序用的参照时刻。
     *
     *  - 非循环事件直接取目标时刻。
     *  - 循环事件按事件时区取下一次发生的时刻；算不出时退回目标时刻。
     */
    fun referenceAt(event: DaymarkEvent, now: Long): Long {
        if (event.mode != EventMode.PERIODIC) return event.targetAt
        val zone = TimingCalculator.zoneOf(event.timezone)
        return event.recurrence?.let { r ->
            RecurrenceMath.nextOccurrence(event.targetAt, r, now, zone)
        } ?: event.targetAt
    }

    /** 全局排序：置顶优先 → 手动名次（手动模式）→ 未发生优先 → 距离近优先 → id。 */
    fun sorted(events: List<DaymarkEvent>, now: Long, manual: Boolean): List<DaymarkEvent> {
        // 把 DaymarkEvent 预排序时需要比较的关键信息计算缓存一遍，避免每次比较都在循环里算。
        fun keyOf(e: DaymarkEvent): SortKey {
            val ref = referenceAt(e, now)
            val zone = TimingCalculator.zoneOf(e.timezone)

            // 循环项今天那次已经过点时，距离按 0 算，仍视为未发生。
            val todayOccurrence = if (e.mode == EventMode.PERIODIC) {
                e.recurrence?.let { RecurrenceMath.occurrenceOnToday(e.targetAt, it, now, zone) }
            } else {
                null
            }

            val rawDistance = when {
                // A periodic event whose occurrence today has already passed gets distance 0 and
                // still counts as upcoming. For all-day events, the distance is the gap between
                // local midnights. For example, a target tomorrow at 23:00 with now at 01:00 gives
                // exactly one day.
                todayOccurrence != null && todayOccurrence <= now -> 0L
                e.allDay -> dayStart(ref, zone) - dayStart(now, zone)
                else -> ref - now
            }
            // A negative distance marks the event elapsed and is flipped to positive, for example
            // -5000 becomes 5000. Elapsed items therefore follow upcoming ones, with the most
            // recently passed first.
            val valid = rawDistance >= 0L
            return SortKey(
                rank = if (manual) e.sortOrder else 0.0,
                pinned = e.pinned,
                elapsed = !valid,
                distance = if (!valid) -rawDistance else rawDistance,
            )
        }

        // Keys are stored by id, so when ids repeat, the last event's key is used for all of them.
        val cachedKeys = events.associateBy(
            keySelector = { it.id },
            valueTransform = { e -> keyOf(e) }
        )

        // compareByDescending puts pinned (true) before unpinned. When manual is false, every rank
        // is 0.0, so that step always ties.
        return events.sortedWith(
            compareByDescending<DaymarkEvent> { cachedKeys[it.id]?.pinned ?: false }
                .thenBy { cachedKeys[it.id]?.rank ?: 0.0 }
                .thenBy { cachedKeys[it.id]?.elapsed ?: false }
                .thenBy { cachedKeys[it.id]?.distance ?: 0L }
                .thenBy { it.id }
        )
    }

    // 排序时比较用的预计算键
    private class SortKey(
        val rank: Double,       // 手动排序序号
        val pinned: Boolean,    // 是否置顶，置顶事件排列在最上方
        val elapsed: Boolean,   // 是否已过期，即倒数变为正数的事件
        val distance: Long,     // 距离（时间长度），对于倒数事件这是距离目标的时长；对于已过期事件这是已过期的时长
    )

    /** 本地日零点——全天事件按日历天算距离。 */
    private fun dayStart(ms: Long, zone: TimeZone): Long {
        val c = Calendar.getInstance(zone)
        c.timeInMillis = ms
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }
}
