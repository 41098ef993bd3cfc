/*
 * Clears the shared dragging flag through photoGridSetDragging when a grid drag ends.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

internal class PhotoGridDragReset(
    private val dragging: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        photoGridSetDragging(dragging, false)
    }
}
