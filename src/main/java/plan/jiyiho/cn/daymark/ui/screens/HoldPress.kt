package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * 按压处理 (模块函数): 可用时起手响应一次, 按住期间 [holding] 为 true, 松手或取消后复位。
 */
internal suspend fun PressGestureScope.holdPress(
    offset: Offset,
    enabled: Boolean,
    tick: () -> Unit,
    holding: MutableState<Boolean>,
) {
    if (!enabled) return
    tick()  // 起手响应 1 次
    holding.value = true
    tryAwaitRelease()  // 松手或手势取消后返回
    // Reached on both release and cancel, since tryAwaitRelease returns false rather than
    // throwing.
    holding.value = false
}
