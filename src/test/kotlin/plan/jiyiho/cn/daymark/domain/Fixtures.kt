/*
 * Shared builders for the domain tests: at turns a Shanghai wall-clock time into epoch millis, and
 * event builds a DaymarkEvent with a fixed template and palette, the given timing flags, and
 * createdAt defaulting to the target time.
 */
package plan.jiyiho.cn.daymark.domain

import java.util.Calendar
import java.util.TimeZone

internal const val ZONE_ID = "Asia/Shanghai"
internal val ZONE: TimeZone = TimeZone.getTimeZone(ZONE_ID)

/** Wall-clock time in Asia/Shanghai; month is 1-based. */
internal fun at(y: Int, m: Int, d: Int, h: Int = 0, mi: Int = 0, s: Int = 0): Long =
    Calendar.getInstance(ZONE).apply { clear(); set(y, m - 1, d, h, mi, s) }.timeInMillis

internal fun event(
    id: String, targetAt: Long, mode: EventMode = EventMode.DATE, allDay: Boolean = false,
    recurrence: Recurrence? = null, pinned: Boolean = false, sortOrder: Double = 0.0,
    createdAt: Long = targetAt,
) = DaymarkEvent(
    id = id, title = id, mode = mode, targetAt = targetAt, timezone = ZONE_ID, allDay = allDay,
    recurrence = recurrence, templateId = "t",
    templateConfig = TemplateConfig("t", Palette("#fff", "#000", "#888", "#f00", "#ccc")),
    pinned = pinned, sortOrder = sortOrder, createdAt = createdAt,
)
