package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.CirclePost

/** Orders posts by descending [CirclePost.id]. */
private class PostIdDescending : Comparator<CirclePost> {
    /**
     * Reversing the operands inverts natural order, so id 9 sorts before 3.
     */
    override fun compare(a: CirclePost, b: CirclePost) = b.id.compareTo(a.id)
}
