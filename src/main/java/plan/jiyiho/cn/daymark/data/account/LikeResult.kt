package plan.jiyiho.cn.daymark.data.account

/** 点赞结果：是否已赞 + 总赞数。 */
data class LikeResult(val liked: Boolean, val likeCount: Int)
