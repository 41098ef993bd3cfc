package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.ScrollState

/**
 * 用默认动画把 ScrollState 滚回顶部。
 */
internal suspend fun scrollToTop(scroll: ScrollState) {
    // Suspends until the scroll settles; cancelling the caller's coroutine stops it midway.
    scroll.animateScrollTo(0)
}
