package plan.jiyiho.cn.daymark.domain

/** 一档会员方案。 */
data class MemberPlan(
    val key: String,
    val label: String,
    val price: Int,
    val days: Int,
)
