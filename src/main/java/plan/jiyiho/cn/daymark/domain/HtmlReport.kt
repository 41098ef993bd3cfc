package plan.jiyiho.cn.daymark.domain

/** HTML 报告的校验回执。 */
data class HtmlReport(
    val kept: List<String> = emptyList(),        // 保留项
    val dropped: List<String> = emptyList(),    // 剔除项
    val rejected: String? = null,               // 非空=被拒绝，值为原因
    val images: Int = 0,                         // 图片数
)
