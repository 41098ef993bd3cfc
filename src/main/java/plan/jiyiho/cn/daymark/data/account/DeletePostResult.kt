package plan.jiyiho.cn.daymark.data.account

/** 删帖返回：新的帖子总数。 */
data class DeletePostResult(val postCount: Int)
