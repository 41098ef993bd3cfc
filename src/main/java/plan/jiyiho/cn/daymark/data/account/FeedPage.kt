package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.CirclePost

/** 一页帖子 + 分页游标。 */
data class FeedPage(val posts: List<CirclePost>, val nextBefore: Long)
