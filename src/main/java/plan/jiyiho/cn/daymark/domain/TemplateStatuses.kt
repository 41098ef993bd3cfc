/*
 * Defines the review status strings and turns each into a display label.
 */
package plan.jiyiho.cn.daymark.domain

/** 作品审核状态名：通过 / 待审核 / 打回 / 下架。 */
object TemplateStatuses {
    const val PENDING = "pending"
    const val REJECTED = "rejected"
    const val OFF = "off"
    const val APPROVED = "approved"

    /**
     * Any other status is returned as given rather than failing.
     */
    fun label(status: String): String = when (status) {
        PENDING -> "待审核"
        REJECTED -> "被打回"
        OFF -> "已下架"
        APPROVED -> "已通过"
        else -> status
    }
}
