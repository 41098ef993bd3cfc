package plan.jiyiho.cn.daymark.domain

/**
 * One comment, carrying its author's [AccountUser] inline. [parentId] is
 * null for a top-level comment, otherwise the id of the comment it replies to.
 */
data class CircleComment(
    val id: Long,
    val body: String,
    val author: AccountUser,
    val createdAt: Long,
    val parentId: Long? = null,
    val region: String = "",
    val liked: Boolean = false,
    val likeCount: Int = 0,
    val reactions: List<CommentReaction> = emptyList(),
    val edited: Boolean = false
)
