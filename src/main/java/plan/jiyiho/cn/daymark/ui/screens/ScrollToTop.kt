/*
 * Suspends until the ScrollState reaches offset 0 or is interrupted.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.ScrollState

/** 平滑滚回顶部 (模块函数)。 */
internal suspend fun scrollToTop(scroll: ScrollState) {
    scroll.animateScrollTo(0)
}
