/*
 * Returns a scope's posts, or an empty list when feeds lacks that scope.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.CirclePost

internal fun circlePosts(scope: FeedScope, feeds: Map<FeedScope, FeedState>): List<CirclePost> =
    feeds[scope]?.posts ?: emptyList()
