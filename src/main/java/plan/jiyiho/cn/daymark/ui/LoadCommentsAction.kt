/*
 * Passes a post id and refresh flag unchanged to the view model's loadComments.
 */
package plan.jiyiho.cn.daymark.ui

class LoadCommentsAction(private val viewModel: DaymarkViewModel) : (Long, Boolean) -> Unit {
    override fun invoke(postId: Long, refresh: Boolean) = viewModel.loadComments(postId, refresh)
}
