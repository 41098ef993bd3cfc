package plan.jiyiho.cn.daymark.domain

/**
 * 订单中的一行。纯值对象。
 */
data class MpOrder(
    val orderNo: String,
    val productId: Long,
    val kind: String,
    val title: String,
    val price: Long,
    val status: String,
    val createdAt: Long,
    val grantedAt: Long,
)
