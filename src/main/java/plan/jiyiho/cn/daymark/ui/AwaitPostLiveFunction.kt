package plan.jiyiho.cn.daymark.ui

/**
 * The post id is fixed when the object is built; only the image URL changes per call.
 */
internal class AwaitPostLiveFunction(
    private val viewModel: DaymarkViewModel,
    private val postId: Long
) : suspend (String) -> String {
    override suspend fun invoke(imageUrl: String): String = viewModel.awaitPostLive(postId, imageUrl)
}
