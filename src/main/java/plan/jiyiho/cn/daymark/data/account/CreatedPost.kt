package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.HtmlReport

/** 创建帖子的返回：帖子本体与可选的报告。 */
data class CreatedPost(val post: CirclePost, val report: HtmlReport?)
