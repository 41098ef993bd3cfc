package plan.jiyiho.cn.daymark.domain

/** 兑换结果。 */
data class MpRedeem(
    val already: Boolean,
    val balance: Long,
    val order: MpOrder?,
)
