/*
 * Builds the built-in sample events and recognizes them again later. build returns five
 * DaymarkEvent values whose ids are derived deterministically from fixed keys. Each one's template
 * config comes from TemplateCatalog, from a fallback, or from an inline centenary layout. The
 * periodic samples get their next occurrence from now in the default time zone. centenary picks
 * one entry out of build, and seedKey maps an existing event's title, template and mode string
 * back to the same keys, so ids and recognition agree across runs and devices.
 */
package plan.jiyiho.cn.daymark.data

import android.content.Context

import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.EventMode
import plan.jiyiho.cn.daymark.domain.Palette
import plan.jiyiho.cn.daymark.domain.Recurrence
import plan.jiyiho.cn.daymark.domain.TemplateCardRow
import plan.jiyiho.cn.daymark.domain.TemplateConfig

/**
 * 内置示例事件：旅行者 1 号 1 光日倒数、疯狂星期四、新年、DayMark 发布、建军 100 年。
 * 每条示例的 id 由其 key 稳定生成。
 */
object SampleEvents {
    /**
     * The meta-key strings are public constants for callers to store; nothing in this object reads
     * them.
     */
    const val META_KEY = "samples_seeded"
    const val CENTENARY_META_KEY = "centenary_sample_seeded_v1"

    /**
     * seedKey accepts both the current and the older title, so events saved under either are
     * recognized.
     */
    const val CENTENARY_TITLE = "中华人民共和国建军 100 年"
    const val LEGACY_CENTENARY_TITLE = "建军一百年"

    /**
     * This is the only public key, so callers can compute id(KEY_CENTENARY) themselves.
     */
    const val KEY_CENTENARY = "centenary-100"
    private const val KEY_VOYAGER = "voyager"
    private const val KEY_WEEKLY = "weekly"
    private const val KEY_NEW_YEAR = "new-year"
    private const val KEY_RELEASE = "release"

    /**
     * seedKey also matches these template ids, so changing one stops existing samples from being
     * recognized.
     */
    private const val TEMPLATE_GOLD = "T27"
    private const val TEMPLATE_WEEKLY = "T01"
    private const val TEMPLATE_NEW_YEAR = "T28"
    private const val TEMPLATE_RELEASE = "T15"
    private const val TEMPLATE_CENTENARY = "S52"

    /**
     * This fixed instant in epoch milliseconds is used as the target as-is, with no time-zone
     * adjustment.
     */
    private const val VOYAGER_LIGHT_DAY_AT = 1794996967000L

    /**
     * Each call creates fresh events with createdAt and updatedAt set to now, but the ids stay the
     * same. The sortOrder values 0.0 to 4.0 fix the list order, and each event records the default
     * time-zone id.
     */
    fun build(context: Context, now: Long = System.currentTimeMillis()): List<DaymarkEvent> = listOf(
        DaymarkEvent(
            id = id(KEY_VOYAGER),
            title = "旅行者1号距地球达到1光日",
            mode = EventMode.DATE,
            targetAt = VOYAGER_LIGHT_DAY_AT,
            timezone = TimeZone.getDefault().id,
            templateId = TEMPLATE_GOLD,
            templateConfig = configOf(context, TEMPLATE_GOLD),
            sortOrder = 0.0,
            createdAt = now,
            updatedAt = now,
        ),
        DaymarkEvent(
            id = id(KEY_WEEKLY),
            title = "疯狂星期四",
            mode = EventMode.PERIODIC,
            targetAt = nextWeekday(now, isoWeekday = 4, hour = 0, timezone = TimeZone.getDefault()),
            timezone = TimeZone.getDefault().id,
            recurrence = Recurrence(freq = "weekly", interval = 1, byWeekday = listOf(4)),
            templateId = TEMPLATE_WEEKLY,
            templateConfig = configOf(context, TEMPLATE_WEEKLY),
            sortOrder = 1.0,
            createdAt = now,
            updatedAt = now,
        ),
        DaymarkEvent(
            id = id(KEY_NEW_YEAR),
            title = "New Year",
            mode = EventMode.PERIODIC,
            targetAt = nextNewYear(now, TimeZone.getDefault()),
            timezone = TimeZone.getDefault().id,
            recurrence = Recurrence(freq = "yearly", interval = 1),
            templateId = TEMPLATE_NEW_YEAR,
            templateConfig = configOf(context, TEMPLATE_NEW_YEAR),
            sortOrder = 2.0,
            createdAt = now,
            updatedAt = now,
        ),
        DaymarkEvent(
            id = id(KEY_RELEASE),
            title = "DayMark 发布",
            mode = EventMode.DATE,
            targetAt = at(2026, 11, 1, 0, 0, TimeZone.getDefault()),
            timezone = TimeZone.getDefault().id,
            templateId = TEMPLATE_RELEASE,
            templateConfig = configOf(context, TEMPLATE_RELEASE),
            sortOrder = 3.0,
            createdAt = now,
            updatedAt = now,
        ),
        DaymarkEvent(
            id = id(KEY_CENTENARY),
            title = CENTENARY_TITLE,
            mode = EventMode.DATE,
            targetAt = at(2027, 8, 1, 0, 0, TimeZone.getDefault()),
            timezone = TimeZone.getDefault().id,
            templateId = TEMPLATE_CENTENARY,
            templateConfig = configOf(context, TEMPLATE_CENTENARY),
            sortOrder = 4.0,
            createdAt = now,
            updatedAt = now,
        ),
    )

    /** 建军 100 年那条示例。 */
    fun centenary(context: Context, now: Long = System.currentTimeMillis()): DaymarkEvent =
        build(context, now).first { it.id == id(KEY_CENTENARY) }

    /**
     * A name-based (version 3) UUID over the fixed prefix plus the key gives the same id on every
     * call and device. centenary relies on this to find its entry in build's list.
     */
    fun id(key: String): String =
        UUID.nameUUIDFromBytes("plan.jiyiho.cn.daymark/sample/$key".toByteArray()).toString()

    /** 按标题、模板与模式识别示例事件，返回其 key；不是示例则返回 null。 */
    fun seedKey(title: String, templateId: String, mode: String): String? = when {
        // All three fields must match exactly. Mode is compared as a raw string: "countdown" for
        // the date samples and "periodic" for the repeating ones.
        title == "旅行者1号距地球达到1光日" && templateId == TEMPLATE_GOLD && mode == "countdown" -> KEY_VOYAGER
        title == "疯狂星期四" && templateId == TEMPLATE_WEEKLY && mode == "periodic" -> KEY_WEEKLY
        title == "New Year" && templateId == TEMPLATE_NEW_YEAR && mode == "periodic" -> KEY_NEW_YEAR
        (title == "DayMark 发布" || title == "Daymark 发布") &&
            templateId == TEMPLATE_RELEASE && mode == "countdown" -> KEY_RELEASE
        (title == CENTENARY_TITLE || title == LEGACY_CENTENARY_TITLE) &&
            templateId == TEMPLATE_CENTENARY && mode == "countdown" -> KEY_CENTENARY
        else -> null
    }

    /**
     * Only the centenary template bypasses the catalog and gets an inline layout.
     */
    private fun configOf(context: Context, templateId: String): TemplateConfig {
        if (templateId == TEMPLATE_CENTENARY) {
            // The arguments are positional, so their order must follow TemplateConfig's
            // constructor.
            return TemplateConfig(
                TEMPLATE_CENTENARY,
                Palette("#5E1714", "#F7E8CC", "#C9A088", "#C9A050", "#A0523C"),
                "serif",
                "custom",
                0f,
                false,
                listOf(
                    TemplateCardRow("band", "md", "center", "name"),
                    TemplateCardRow("spacer"),
                    TemplateCardRow("reading", "xl", "center"),
                    TemplateCardRow("date", "xs", "center"),
                    TemplateCardRow("divider", d = true),
                    TemplateCardRow("text", "sm", "center", "向前 向前 向前", true),
                    TemplateCardRow("text", "xs", "center", "一九二七 · 二〇二七", false, false, true),
                ),
            )
        }
        // If the catalog has no such id, a config with only the id and a default palette is built,
        // and the other fields keep their defaults.
        val t = TemplateCatalog.byId(context, templateId)
        return t?.toConfig() ?: TemplateConfig(
            templateId = templateId,
            palette = Palette("#F1EBDD", "#241F19", "#6D6153", "#A9472E", "#D9CCB8"),
        )
    }

    /** 给定 [now]，返回下一个落在 [isoWeekday]（1=Mon..7=Sun）、[hour]:00 的瞬间（毫秒）。 */
    private fun nextWeekday(now: Long, isoWeekday: Int, hour: Int, timezone: TimeZone): Long {
        // java.util.Calendar 里 SUNDAY=1..SATURDAY=7，把 ISO 1..7 (Mon..Sun) 映射过来。
        val calDay = if (isoWeekday == 7) Calendar.SUNDAY else isoWeekday + 1  // Mon=2 .. Sat=7

        // The search starts on today's date, with the time set to hour:00:00.000 in the given
        // zone.
        val cal = Calendar.getInstance(timezone).apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Each pass checks the current day and then advances one day, for at most eight checks.
        // From Wednesday 10:00, Thursday 00:00 matches on the second check. From Thursday 10:00,
        // today's 00:00 is already past, so the following Thursday matches on the eighth check.
        repeat(8) {
            // The comparison is strict, so a candidate equal to now moves on to the next week.
            if (cal.get(Calendar.DAY_OF_WEEK) == calDay && cal.timeInMillis > now) {
                return cal.timeInMillis
            }
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        // This is reached only if none of the eight checks matched.
        return cal.timeInMillis
    }

    /** 今年 1 月 1 日 00:00 还没到就返回它，否则返回明年的。 */
    private fun nextNewYear(now: Long, timezone: TimeZone): Long {
        val year = Calendar.getInstance(timezone).apply { timeInMillis = now }.get(Calendar.YEAR)
        val thisYear = at(year, 1, 1, 0, 0, timezone)
        // The comparison is strict: any moment from midnight on January 1 onward returns the
        // following year's instant.
        if (thisYear > now) return thisYear
        return at(year + 1, 1, 1, 0, 0, timezone)
    }

    /** [month] 从 1 开始。 */
    private fun at(year: Int, month: Int, day: Int, hour: Int, minute: Int, timezone: TimeZone): Long {
        val cal = Calendar.getInstance(timezone)
        // clear resets every field, including milliseconds, so no part of the current time leaks
        // into the result.
        cal.clear()
        // Calendar months are zero-based, so month 1 becomes 0 (January).
        cal.set(year, month - 1, day, hour, minute, 0)
        return cal.timeInMillis
    }
}
