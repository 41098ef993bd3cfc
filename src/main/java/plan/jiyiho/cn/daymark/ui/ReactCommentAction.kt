package plan.jiyiho.cn.daymark.ui

/**
 * Forwards all three arguments to reactComment unchanged and in order.
 */
class ReactCommentAction(private val viewModel: DaymarkViewModel) : (Long, Long, String) -> Unit {
    override fun invoke(p1: Long, p2: Long, p3: String) = viewModel.reactComment(p1, p2, p3)
}
