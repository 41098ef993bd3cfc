/*
 * Holds a time breakdown with display strings, progress and phase.
 */
package plan.jiyiho.cn.daymark.domain

data class Timing(
    val referenceAt: Long,
    val diff: Long,
    val days: Long,
    val hours: Long,
    val minutes: Long,
    val seconds: Long,
    val primary: String,
    val unit: String,
    val secondary: String,
    val verb: String,
    val progress: Float,
    val status: Status,
    /** 全天倒数。 */
    val allDay: Boolean = false,
) {
    /**
     * True only for an all-day entry zero days away that has not ended.
     */
    val today: Boolean get() = allDay && days == 0L && status != Status.ENDED

    enum class Status { UPCOMING, ONGOING, ELAPSED, ENDED }
}
