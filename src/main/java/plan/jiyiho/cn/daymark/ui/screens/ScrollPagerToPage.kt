/*
 * Suspends until the pager jumps to the given page without animating.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.pager.PagerState

/** 把分页器 [PagerState] 滚到指定页。 */
internal suspend fun scrollPagerToPage(state: PagerState, page: Int) {
    state.scrollToPage(page)
}
