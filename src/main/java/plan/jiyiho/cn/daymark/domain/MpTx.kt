package plan.jiyiho.cn.daymark.domain

/**
 * 一条迹点流水。
 *
 * status 为 revoked，或 kind 为 reverse 时，视为已撤销。
 */
data class MpTx(
    val txNo: String,
    val direction: String,
    val kind: String,
    val amount: Long,
    val title: String,
    val status: String,
    val createdAt: Long,
    val bizKey: String,
) {
    /** 是否已撤销（status=revoked 或 kind=reverse）。 */
    val isRevoked: Boolean get() = status == "revoked" || kind == "reverse"

    /** 显示用标题：title 为空时依次退回 kind、"迹点"。 */
    val displayTitle: String get() = if (title.isBlank()) kind.ifBlank { "迹点" } else title
}
