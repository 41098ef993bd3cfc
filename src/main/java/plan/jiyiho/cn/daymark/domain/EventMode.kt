package plan.jiyiho.cn.daymark.domain

/** 事件时间模式。[wire] 为存储值，[label] 为显示名。 */
enum class EventMode(val wire: String, val label: String) {
    /** 日期型。 */
    DATE("countdown", "日期"),

    /** 周期型。 */
    PERIODIC("periodic", "周期"),
    /**
     * Wire strings are stored; renaming one makes existing values fall back to DATE.
     */
    ;

    companion object {
        /** 按 wire 值查找模式，未知值回落到 [DATE]。 */
        fun fromWire(value: String): EventMode = entries.firstOrNull { it.wire == value } ?: DATE
    }
}
