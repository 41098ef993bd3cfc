/*
 * Turns a vertical movement delta into a moveDrag call, adding the shared drag, delta,
 * finger-position, scroll-shift and target states this instance holds.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DragMoveHandler(
    private val drag: MutableState<BlockDrag?>,
    private val dragDelta: MutableFloatState,
    private val fingerY: MutableFloatState,
    private val scrollShift: MutableFloatState,
    private val dragTarget: MutableIntState,
) : (Float) -> Unit {
    override operator fun invoke(dy: Float) =
        moveDrag(drag, dragDelta, fingerY, scrollShift, dragTarget, dy)
}
