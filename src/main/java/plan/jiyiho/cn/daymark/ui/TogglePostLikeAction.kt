/*
 * Passes a post id to the view model's togglePostLike as a one-argument function.
 */
package plan.jiyiho.cn.daymark.ui

class TogglePostLikeAction(private val viewModel: DaymarkViewModel) : (Long) -> Unit {
    override fun invoke(postId: Long) = viewModel.togglePostLike(postId)
}
