package plan.jiyiho.cn.daymark.ui

/**
 * Function value that forwards one path string to retryPublishImage.
 */
class RetryPublishImageRef(private val receiver: DaymarkViewModel) : (String) -> Unit {
    override fun invoke(path: String) {
        receiver.retryPublishImage(path)
    }
}
