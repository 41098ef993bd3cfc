/*
 * Holds one shop product and the current user's redeemed count, and derives availability flags
 * from stock and the per-user limit.
 */
package plan.jiyiho.cn.daymark.domain

/** 商店商品，[myCount] 为当前用户已兑换数量。 */
data class MpProduct(
    val id: Long,
    val sku: String,
    val kind: String,
    val title: String,
    val subtitle: String,
    val cover: String,
    val detail: String,
    val price: Long,
    val durationDays: Int,
    val stock: Int,
    val soldOut: Boolean,
    val perUserLimit: Int,
    val sortOrder: Int,
    val myCount: Int,
) {
    /**
     * Any negative stock counts as unlimited. Zero does not.
     */
    val unlimited: Boolean get() = stock < 0
    /**
     * A limit of zero or less means no cap. With a limit of 2 and myCount 2, this is true.
     */
    val limitReached: Boolean get() = perUserLimit > 0 && myCount >= perUserLimit
}
