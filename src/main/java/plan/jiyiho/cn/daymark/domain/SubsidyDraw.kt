/*
 * Holds one subsidy draw as immutable data; the release time and order fields default to null when
 * they are not given.
 */
package plan.jiyiho.cn.daymark.domain

/**
 * 扶助抽取记录（SubsidyDraw）。
 * kind 为 [KIND_COMMUNITY] 或 [KIND_STANDARD]。
 */
data class SubsidyDraw(
    val drawId: Long,
    val plan: String,
    val planLabel: String,
    val kind: String,
    val amount: Int,
    val code: String,
    val status: String,
    val drawnAt: Long,
    val releasedAt: Long? = null,
    val orderId: Long? = null,
    val orderStatus: String? = null,
) {
    /**
     * Exact, case-sensitive match, so any other kind string, including standard, gives false.
     */
    val community: Boolean get() = kind == KIND_COMMUNITY

    companion object {
        const val KIND_COMMUNITY = "community"
        const val KIND_STANDARD = "standard"
    }
}
