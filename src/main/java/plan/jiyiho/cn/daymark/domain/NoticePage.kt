/*
 * Pairs a list of system notices with their summary counts.
 */
package plan.jiyiho.cn.daymark.domain

data class NoticePage(val notices: List<SystemNotice>, val summary: NoticeSummary)
