/*
 * Sorts the current screen width in dp into three window classes, from which callers read a
 * maximum content width and whether to show two panes.
 */
package plan.jiyiho.cn.daymark.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 窗口宽度等级 */
enum class WindowClass { Compact, Medium, Expanded }

/** 各级屏的内容最大宽度（dp） */
val WindowClass.contentMaxWidth: Dp
    get() = when (this) {
        WindowClass.Compact -> 520.dp
        WindowClass.Medium -> 620.dp
        WindowClass.Expanded -> 760.dp
    }

/** 是否启用双列（仅展开屏） */
val WindowClass.twoPane: Boolean get() = this == WindowClass.Expanded

/** 当前窗口等级：紧凑 <600、中 600-840、展开 ≥840。 */
@Composable
fun rememberWindowClass(): WindowClass {
    val w = LocalConfiguration.current.screenWidthDp
    return when {
        // Checks run widest first, so a 700dp screen skips Expanded and lands in Medium, which
        // gives a 620dp content width and one pane.
        w >= 840 -> WindowClass.Expanded
        w >= 600 -> WindowClass.Medium
        else -> WindowClass.Compact
    }
}
