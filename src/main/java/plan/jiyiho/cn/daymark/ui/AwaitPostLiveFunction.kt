package plan.jiyiho.cn.daymark.ui

/**
 * The post id is fixed when the object is built; only the rev to wait on changes per call.
 */
internal class AwaitPostLiveFunction(
    private val viewModel: DaymarkViewModel,
    private val postId: Long
) : suspend (String) -> String {
    override suspend fun invoke(rev: String): String = viewModel.awaitPostLive(postId, rev)
}
