/*
 * Bundles a nullable post and nullable comment list with the comments' loading and error state.
 */
package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost

internal class RailThreadHold(
    val post: CirclePost?,
    val comments: List<CircleComment>?,
    val commentsLoading: Boolean,
    val commentsError: String?,
)
