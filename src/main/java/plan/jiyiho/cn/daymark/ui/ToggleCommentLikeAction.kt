/*
 * Forwards a post id and comment id unchanged to the view model's toggleCommentLike.
 */
package plan.jiyiho.cn.daymark.ui

class ToggleCommentLikeAction(private val viewModel: DaymarkViewModel) : (Long, Long) -> Unit {
    override fun invoke(postId: Long, commentId: Long) = viewModel.toggleCommentLike(postId, commentId)
}
