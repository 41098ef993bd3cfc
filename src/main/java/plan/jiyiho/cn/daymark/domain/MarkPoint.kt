/*
 * Map status, order status, product kind and family codes to Chinese display labels, returning any
 * unmatched code unchanged.
 */
package plan.jiyiho.cn.daymark.domain

fun mpStatusLabel(status: String): String = when (status) {
    "settled" -> "已发放"; "pending" -> "待结算"; "revoked" -> "已撤销"; else -> status
}
/**
 * Order "granted" gets the same label as point "settled" above.
 */
fun mpOrderStatusLabel(status: String): String = when (status) {
    "granted" -> "已发放"; "pending" -> "待发放"; "cancelled" -> "已取消"; else -> status
}
fun mpProductKindLabel(kind: String): String = when (kind) {
    "member" -> "会员时长"; "manual" -> "人工发放"; else -> kind
}
fun mpFamilyLabel(family: String): String = when (family) {
    "official" -> "官方"; "budget" -> ""; "template" -> "模板"; "circle" -> "圈子"; "growth" -> "成长"; else -> family
}
