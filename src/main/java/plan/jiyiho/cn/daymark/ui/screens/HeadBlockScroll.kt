package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.ScrollState
import plan.jiyiho.cn.daymark.ui.WindowClass
import plan.jiyiho.cn.daymark.ui.twoPane

/** Scroll the head block to [target]: on the right pane's scroll in the two-pane layout,
 *  otherwise on the main scroll. */
internal suspend fun scrollHeadBlock(
    window: WindowClass,
    rightScroll: ScrollState,
    target: Int,
    scroll: ScrollState,
) {
    // Each layout scrolls its own container, so only the scroll on screen is animated.
    if (window.twoPane) {
        rightScroll.animateScrollTo(target)
    } else {
        scroll.animateScrollTo(target)
    }
}
