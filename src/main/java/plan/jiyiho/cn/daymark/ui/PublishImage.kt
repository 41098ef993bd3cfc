package plan.jiyiho.cn.daymark.ui

/**
 * 草稿里一张待附图：[localId] 键；[path] 本地文件；[progress] 上传进度；
 * [name] 上传后的存储名，非空即完成；[failed] 上传失败。
 */
internal data class PublishImage(
    val localId: String,
    val path: String,
    val progress: Float = 0f,
    val name: String? = null,
    val failed: Boolean = false,
    val url: String? = null
) {
    /**
     * Done depends only on a stored name being set; failed and progress never affect it.
     */
    val done: Boolean get() = name != null
}
