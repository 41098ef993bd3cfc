package plan.jiyiho.cn.daymark.domain

/** 一种收款方式。 */
data class PayMethod(val key: String, val label: String, val qr: String)
