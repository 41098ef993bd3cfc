/*
 * Tells a tap from a press-and-hold drag on one photo cell by following the single pointer that
 * first went down. The cell is marked pressed while tracking. Lifting before the hold time opens
 * the photo. Holding still past it starts a drag whose moves are reported in root coordinates.
 * Moving beyond touch slop first abandons the gesture. Callbacks are read from State holders at
 * each use, so the latest versions run.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates

internal class PhotoCellGesture(
    private val coords: Array<LayoutCoordinates?>,
    private val pressed: MutableState<Boolean>,
    private val latestDragBegin: State<() -> Unit>,
    private val latestOpen: State<() -> Unit>,
    private val latestDragMove: State<(Offset) -> Unit>,
    private val latestDragFinish: State<() -> Unit>,
) {
    // An extension on the gesture scope, so the restricted pointer calls run on their own scope.
    suspend fun AwaitPointerEventScope.track() {
        val down = awaitFirstDown(requireUnconsumed = false)
        // A down already consumed by another handler is left alone, so pressed is never set for
        // it.
        if (down.isConsumed) return
        pressed.value = true
        // Holding this long (ms) without moving starts a drag
        val holdDeadline = System.currentTimeMillis() + 180L
        var dragging = false
        try {
            while (true) {
                if (dragging) {
                    val moveEvent = awaitPointerEvent()
                    // Losing the original pointer, or its release, ends the drag.
                    val ch = moveEvent.changes.firstOrNull { change -> change.id == down.id } ?: break
                    if (!ch.pressed) {
                        break
                    }
                    ch.consume()
                    // Moves are mapped through the first stored coordinates and skipped while none
                    // are stored.
                    coords[0]?.let { coord ->
                        latestDragMove.value(coord.localToRoot(ch.position))
                    }
                } else {
                    val remaining = holdDeadline - System.currentTimeMillis()
                    if (remaining <= 0L) {
                        dragging = true
                        latestDragBegin.value()
                        continue
                    }
                    val maybeEvent = awaitEventOrHold(remaining)
                    // A null result is handled like the deadline passing and starts the drag.
                    if (maybeEvent == null) {
                        dragging = true
                        latestDragBegin.value()
                        continue
                    }
                    val ch = maybeEvent.changes.firstOrNull { change -> change.id == down.id } ?: break
                    if (ch.isConsumed) break
                    if (!ch.pressed) {
                        // A release before the hold deadline counts as a tap.
                        latestOpen.value()
                        break
                    }
                    val moveDist = (ch.position - down.position).getDistance()
                    // Moving past touch slop before the hold ends gives the gesture up without
                    // opening or dragging.
                    if (moveDist > viewConfiguration.touchSlop) break
                }
            }
        } finally {
            // Runs on every exit, including coroutine cancellation, so the pressed flag is cleared
            // and a started drag is always finished.
            pressed.value = false
            if (dragging) {
                latestDragFinish.value()
            }
        }
    }
}
