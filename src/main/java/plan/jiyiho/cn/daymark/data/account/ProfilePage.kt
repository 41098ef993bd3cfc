package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CirclePost

/** 个人主页一页载荷：用户、帖子与分页游标。 */
data class ProfilePage(
    val user: AccountUser,
    val posts: List<CirclePost>,
    val nextBefore: Long,
)
