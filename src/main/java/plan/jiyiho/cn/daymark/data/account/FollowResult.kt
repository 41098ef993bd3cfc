package plan.jiyiho.cn.daymark.data.account

/** 关注/取关的结果。 */
data class FollowResult(
    val following: Boolean,
    val locked: Boolean,
    val followerCount: Int,
    val followingCount: Int,
)
