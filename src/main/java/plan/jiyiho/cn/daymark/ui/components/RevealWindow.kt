package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos

/**
 * 分帧展开的行数窗口：先给 [firstRows] 行，之后每帧多放 [step] 行，直到 [total]。
 * 长网格因此不会在第一帧一次组合全部行。[total] 变了就从头开始。
 */
@Composable
fun rememberRevealWindow(total: Int, firstRows: Int = 2, step: Int = 3): Int {
    var shown by remember(total) { mutableIntStateOf(minOf(firstRows, total).coerceAtLeast(0)) }
    LaunchedEffect(total) {
        while (shown < total) {
            // One batch per frame: wait for the next frame before composing more rows.
            withFrameNanos { }
            shown = minOf(shown + step.coerceAtLeast(1), total)
        }
    }
    return shown
}
