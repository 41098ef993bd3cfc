/*
 * Maps stored sound keys to choices; unknown or null keys fall back to RING.
 */
package plan.jiyiho.cn.daymark.domain

/**
 * 日程提醒"怎么响"。
 */
enum class ReminderSound(val key: String, val label: String) {
    RING("ring", "响铃"),

    SILENT("silent", "静音"),
    ;

    companion object {
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: RING
    }
}
