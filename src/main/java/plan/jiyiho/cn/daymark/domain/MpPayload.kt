/*
 * Wraps each kind of points response in its own variant, so callers can branch over this closed
 * set with an exhaustive when.
 */
package plan.jiyiho.cn.daymark.domain

/** 积分相关请求的各类结果。 */
sealed interface MpPayload {
    data class Summary(val summary: MpSummary) : MpPayload
    data class Rules(val rules: List<MpRule>) : MpPayload
    /**
     * Ledger and Orders carry a page object, not a bare list.
     */
    data class Ledger(val page: MpTxPage) : MpPayload
    data class Products(val products: List<MpProduct>) : MpPayload
    data class Orders(val page: MpOrderPage) : MpPayload
    data class Checkin(val checkin: MpCheckin) : MpPayload
    data class Redeem(val redeem: MpRedeem) : MpPayload
}
