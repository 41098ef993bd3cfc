package plan.jiyiho.cn.daymark.data.account

/** 删评返回：删除条数与新的评论总数。 */
data class DeleteCommentResult(val deleted: Int, val commentCount: Int)
