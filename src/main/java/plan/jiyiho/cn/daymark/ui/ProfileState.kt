/*
 * Immutable profile screen state holding two lists, posts and works, each paged separately with
 * its own loading flags, error text and Long paging value that defaults to 0L.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.MarketTemplate

data class ProfileState(
    val user: AccountUser? = null,
    val posts: List<CirclePost> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val nextBefore: Long = 0L,
    val works: List<MarketTemplate> = emptyList(),
    val worksLoading: Boolean = false,
    val worksLoaded: Boolean = false,
    val worksMore: Boolean = false,
    val worksNextBefore: Long = 0L,
    val worksError: String? = null
)
