/*
 * Filter directions for the history list, each pairing a wire string with a display label;
 * fromWire falls back to ALL on null or unmatched input.
 */
package plan.jiyiho.cn.daymark.domain

/** 明细筛子:全部 / 只看获得 / 只看消费。 */
enum class MpDirection(val wire: String, val label: String) {
    ALL("all", "全部"),
    IN("in", "获得"),
    OUT("out", "消费");

    /**
     * Example: fromWire("out") returns OUT, while fromWire(null) or fromWire("x") returns ALL.
     */
    companion object {
        /** 未知值降级「全部」,不抛。 */
        fun fromWire(raw: String?): MpDirection = entries.firstOrNull { it.wire == raw } ?: ALL
    }
}
