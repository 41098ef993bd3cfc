/*
 * Follows one pointer from its first down until it lifts or disappears, and reports each stage
 * through callbacks. These are press on and off, the down position, moves once horizontal travel
 * passes the slop, and a closing release summary. isInsideBounds judges the lift point against
 * this layout's size to set the release flag.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

internal fun AwaitPointerEventScope.isInsideBounds(position: Offset): Boolean {
    val width = size.width.toFloat()
    val height = size.height.toFloat()
    // Both edges count as inside, so on a 100×40 area the point (100, 40) returns true.
    return position.x in 0f..width && position.y in 0f..height
}

/** 横向轨道：只在横向越过 touch slop 后消费手势。 */
internal suspend fun AwaitPointerEventScope.awaitPickByDrag(
    pressNow: State<(Boolean) -> Unit>,
    downNow: State<(Offset) -> Unit>,
    slop: Float,
    moveNow: State<(Offset) -> Unit>,
    releaseNow: State<(releaseOffset: Offset, slotAdjacentToPreviousSlot: Boolean, horizontalDragStarted: Boolean) -> Unit>,
) {
    // Because requireUnconsumed is false, a down that another handler already consumed still
    // starts tracking.
    val down = awaitFirstDown(requireUnconsumed = false)
    var last = down.position
    var slotAdjacentToPreviousSlot = false
    var dragging = false
    pressNow.value(true)
    downNow.value(last)
    try {
        while (true) {
            val event = awaitPointerEvent()
            // If the tracked pointer no longer shows up, the loop ends with the release flag still
            // false.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            last = change.position
            // The slop test applies only until dragging is set. With slop 8 and a down at x=100, a
            // move to x=106 is ignored, x=109 starts the drag, and later drift back stays a drag.
            if (!dragging && abs(last.x - down.position.x) <= slop) {
                if (!change.pressed) {
                    slotAdjacentToPreviousSlot = isInsideBounds(last)
                    break
                }
                continue
            }
            dragging = true
            // Events are consumed only after the slop is crossed, so taps and mostly vertical
            // motion are not consumed here.
            change.consume()
            moveNow.value(last)
            if (!change.pressed) {
                slotAdjacentToPreviousSlot = isInsideBounds(last)
                break
            }
        }
    } finally {
        // This runs even when the coroutine is cancelled, so press is always switched off; on
        // cancellation the release callback is skipped.
        pressNow.value(false)
    }
    releaseNow.value(last, slotAdjacentToPreviousSlot, dragging)
}
