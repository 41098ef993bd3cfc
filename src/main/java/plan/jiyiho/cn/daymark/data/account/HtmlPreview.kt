package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.HtmlReport
import plan.jiyiho.cn.daymark.domain.PostBlock

/**
 * 排版预览结果：渲染出的帖子块 + 可选的解析报告。
 */
data class HtmlPreview(
    val blocks: List<PostBlock>,
    val report: HtmlReport?,
)
