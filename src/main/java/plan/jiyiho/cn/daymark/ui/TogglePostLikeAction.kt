package plan.jiyiho.cn.daymark.ui

/**
 * Forwards the single Long to togglePostLike unchanged.
 */
class TogglePostLikeAction(private val viewModel: DaymarkViewModel) : (Long) -> Unit {
    override fun invoke(p1: Long) = viewModel.togglePostLike(p1)
}
