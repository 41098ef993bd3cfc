/*
 * Function value forwarding a post id to the view model's togglePostLike.
 */
package plan.jiyiho.cn.daymark.ui

internal class TogglePostLikeFunction(private val viewModel: DaymarkViewModel) : (Long) -> Unit {
    override fun invoke(postId: Long) {
        viewModel.togglePostLike(postId)
    }
}
