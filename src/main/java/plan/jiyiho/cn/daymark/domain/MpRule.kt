package plan.jiyiho.cn.daymark.domain

/** 一条赚取规则及其今日完成状态。 */
data class MpRule(
    val key: String,
    val title: String,
    val family: String,
    val amount: Long,
    val dailyCap: Int,
    val doneToday: Boolean,
)
