/*
 * Bundles a tick callback, a coroutine scope, the drag, target, scroll-shift and drop-position
 * states, the reduce-motion flag and the block list into a no-argument callback for finishDrag.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.daymark.domain.PostBlock

internal class DragFinishAction(
    private val softTick: () -> Unit,
    private val scope: CoroutineScope,
    private val drag: MutableState<BlockDrag?>,
    private val dragTarget: MutableIntState,
    private val scrollShift: MutableFloatState,
    private val dropTop: MutableState<Float>,
    private val reduceMotion: Boolean,
    private val blocks: SnapshotStateList<PostBlock>,
) : () -> Unit {
    /**
     * The state objects are passed, not their values, so each call hands finishDrag whatever they
     * hold at that moment; the argument order must match finishDrag's parameters.
     */
    override operator fun invoke() = finishDrag(
        softTick, scope, drag, dragTarget, scrollShift, dropTop, reduceMotion, blocks,
    )
}
