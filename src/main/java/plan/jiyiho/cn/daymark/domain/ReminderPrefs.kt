/*
 * Holds the reminder settings keys and parses a stored advance value. The result is -1 unless the
 * value parses as a number that matches one of ReminderRule's options.
 */
package plan.jiyiho.cn.daymark.domain

/**
 * 日程提醒的设置键。
 */
object ReminderPrefs {
    /** 默认提前几天提醒（-1=不提醒），值域见 [ReminderRule] */
    val DEFAULT_ADVANCE = -1
    const val KEY_DEFAULT_ADVANCE = "reminder_default_advance"

    /** "ring" | "silent"，值域见 [ReminderSound] */
    const val KEY_SOUND = "reminder_channel"

    /** 只认已知档位；坏值落回默认。 */
    fun advanceOf(raw: String?): Int =
        raw?.toIntOrNull()?.takeIf { v -> ReminderRule.options.any { it.first == v } }
            ?: DEFAULT_ADVANCE
}
