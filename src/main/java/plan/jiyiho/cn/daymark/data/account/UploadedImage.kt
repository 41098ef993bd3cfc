package plan.jiyiho.cn.daymark.data.account

/**
 * 上传成功的图片：服务端文件名 [name] 与可访问地址 [url]；
 * 图床上传另带大小 [size] 与用量 [gbCost]/[gbUsed]。
 */
data class UploadedImage(
    val name: String,
    val url: String,
    val size: Long = 0L,
    val gbCost: Double = 0.0,
    val gbUsed: Double = 0.0,
)
