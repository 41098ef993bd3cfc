package plan.jiyiho.cn.daymark.domain

/** 评论表情回应计数。 */
data class CommentReaction(val emoji: String, val count: Int, val mine: Boolean = false)
