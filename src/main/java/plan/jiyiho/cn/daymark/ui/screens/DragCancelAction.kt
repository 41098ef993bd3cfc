/*
 * Packages the drag and drop-position states as a no-argument callback that forwards them to
 * cancelDrag.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

internal class DragCancelAction(
    private val drag: MutableState<BlockDrag?>,
    private val dropTop: MutableState<Float>,
) : () -> Unit {
    override operator fun invoke() = cancelDrag(drag, dropTop)
}
