package plan.jiyiho.cn.daymark.domain

/** 互动收件箱分页 + 未读/总数汇总。 */
data class InteractionPage(val interactions: List<InteractionItem>, val summary: InteractionSummary)
