package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.AccountUser

/**
 * 用户关系列表一页。[nextBefore] 为游标字符串。
 */
data class RelationsPage(
    val users: List<AccountUser>,
    val nextBefore: String = "",
)
