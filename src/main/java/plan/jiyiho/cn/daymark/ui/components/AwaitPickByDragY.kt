/*
 * Turns a mostly horizontal drag into press, down, move and release callbacks, and leaves other
 * touches to other handlers. Each gesture waits until the pointer passes the touch slop, then
 * checks horizontal against vertical travel once to claim or give up the gesture. Callbacks are
 * read from State holders when called, so the latest lambdas run.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.absoluteValue

private suspend fun PointerInputScope.awaitPickByDragY(
    slotHeight: Float,
    pressNow: State<(Boolean) -> Unit>,
    downNow: State<(Offset) -> Unit>,
    moveNow: State<(Offset) -> Unit>,
    releaseNow: State<(Offset, Boolean, Boolean) -> Unit>,
) {
    // A zero or negative slot height turns the detector off.
    if (slotHeight <= 0f) return
    val slop = viewConfiguration.touchSlop
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        val start = down.position
        var last = start
        val draggingRef = intArrayOf(0) // 0 pending, 1 dragging, -1 left to other handlers
        // the first move past the touch slop decides: horizontally dominant = drag here;
        // otherwise the gesture is left to other handlers (releaseNow won't fire)
        while (true) {
            val event = awaitPointerEvent()
            // The gesture ends when the first pointer lifts or is missing from the event.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            last = change.position
            if (draggingRef[0] == 0) {
                val delta = change.position - start
                if (delta.getDistance() > slop) {
                    // For example, a move of 30 px sideways and 10 px down claims the drag because
                    // 30 > 20, but 30 by 20 does not because 30 < 40.
                    if (delta.x.absoluteValue > delta.y.absoluteValue * 2f) {
                        draggingRef[0] = 1
                        pressNow.value(true)
                        downNow.value(start)
                        change.consume()
                    } else {
                        draggingRef[0] = -1
                        break
                    }
                }
            } else {
                moveNow.value(change.position)
                change.consume()
            }
        }
        if (draggingRef[0] == 1) {
            pressNow.value(false)
            // The release uses the last pressed position, not the lift point.
            releaseNow.value(last, true, false)
        }
    }
}
