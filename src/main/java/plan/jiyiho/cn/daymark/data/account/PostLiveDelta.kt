package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost

/**
 * 帖子轻量刷新结果：[rev] 为版本标识，[changed] 表示是否有变化，[post]/[comments] 可为 null。
 */
data class PostLiveDelta(
    val rev: String,
    val changed: Boolean,
    val post: CirclePost?,
    val comments: List<CircleComment>?,
)
