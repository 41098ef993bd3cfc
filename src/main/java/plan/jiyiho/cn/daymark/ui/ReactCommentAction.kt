/*
 * Forwards a post id, comment id and emoji string unchanged to the view model's reactComment.
 */
package plan.jiyiho.cn.daymark.ui

class ReactCommentAction(private val viewModel: DaymarkViewModel) : (Long, Long, String) -> Unit {
    override fun invoke(postId: Long, commentId: Long, emoji: String) = viewModel.reactComment(postId, commentId, emoji)
}
