package plan.jiyiho.cn.daymark.domain

/** 一条互动。postThumb=关联帖封面。 */
data class InteractionItem(
    val id: Long, val kind: String, val createdAt: Long, val unread: Boolean,
    val actor: AccountUser, val postId: Long, val postTitle: String, val postThumb: String?, val commentBody: String?,
)
