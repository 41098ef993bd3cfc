/*
 * Holds one pending order: its plan, amount, creation time, and any subsidy or bonus codes with
 * their amounts.
 */
package plan.jiyiho.cn.daymark.domain

/**
 * Codes default to empty and amounts to zero, so only id, plan, planLabel, amount and createdAt
 * are required.
 */
data class PendingOrder(
    val id: Long,
    val plan: String,
    val planLabel: String,
    val amount: Int,
    val method: String = "",
    val createdAt: Long,
    val subsidyCode: String = "",
    val subsidyAmount: Int = 0,
    val bonusCode: String = "",
    val bonusAmount: Int = 0,
    val totalSubsidy: Int = 0,
)
