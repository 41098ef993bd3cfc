/*
 * Exposes startDrag as an (index, top) callback; the instance carries the editable flag, block
 * list, Int-keyed row layout map, tick callback, drag-related states and an error slot, so callers
 * pass only the row and its offset.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.HashMap
import plan.jiyiho.cn.daymark.domain.PostBlock

internal class DragStartHandler(
    private val editable: Boolean,
    private val blocks: SnapshotStateList<PostBlock>,
    private val rowLayouts: HashMap<Int, RowBox>,
    private val tick: () -> Unit,
    private val drag: MutableState<BlockDrag?>,
    private val pageTop: MutableFloatState,
    private val dragTarget: MutableIntState,
    private val dragDelta: MutableFloatState,
    private val fingerY: MutableFloatState,
    private val scrollShift: MutableFloatState,
    private val dropTop: MutableState<Float>,
    private val error: MutableState<String?>,
) : (Int, Float) -> Unit {
    /**
     * Index and top go last; several parameters share a type, so reordering them still compiles
     * but mixes up states.
     */
    override operator fun invoke(index: Int, top: Float) = startDrag(
        editable, blocks, rowLayouts, tick, drag, pageTop, dragTarget, dragDelta, fingerY,
        scrollShift, dropTop, error, index, top,
    )
}
