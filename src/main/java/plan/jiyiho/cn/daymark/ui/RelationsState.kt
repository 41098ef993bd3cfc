package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.AccountUser

/** 关注/粉丝列表状态。*/
internal data class RelationsState(
    val users: List<AccountUser> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
    val nextBefore: String = ""
)
