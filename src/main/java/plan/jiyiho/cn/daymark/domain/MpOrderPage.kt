package plan.jiyiho.cn.daymark.domain

/** 订单分页。 */
data class MpOrderPage(
    val list: List<MpOrder> = emptyList(),
    val nextBefore: Long = 0,
    val hasMore: Boolean = false,
)
