package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.CirclePost

// ---- Circle feed state ----
data class FeedState(
    val posts: List<CirclePost> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val nextBefore: Long = 0L,
)
