/*
 * Follows one pointer from down to lift exactly as the horizontal tracker does, but measures the
 * slop on the y axis. Once vertical travel passes the slop it consumes the pointer's changes and
 * reports moves. It then reports the lift point, whether that point lies inside the layout, and
 * whether a drag began.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

/** 纵向轨道：只在纵向越过 touch slop 后消费手势。 */
internal suspend fun AwaitPointerEventScope.awaitPickByDragY(
    pressNow: State<(Boolean) -> Unit>,
    downNow: State<(Offset) -> Unit>,
    slop: Float,
    moveNow: State<(Offset) -> Unit>,
    releaseNow: State<(releaseOffset: Offset, slotAdjacentToPreviousSlot: Boolean, axisDragStarted: Boolean) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var last = down.position
    var slotAdjacentToPreviousSlot = false
    var dragging = false
    pressNow.value(true)
    downNow.value(last)
    try {
        while (true) {
            val event = awaitPointerEvent()
            // If the tracked pointer vanishes from the event, tracking stops and the release flag
            // stays false.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            last = change.position
            // With slop 8 and a down at y=50, y=57 counts as a press and y=59 starts the drag,
            // which then stays on.
            if (!dragging && abs(last.y - down.position.y) <= slop) {
                if (!change.pressed) {
                    slotAdjacentToPreviousSlot = isInsideBounds(last)
                    break
                }
                continue
            }
            dragging = true
            // Only vertical drags past the slop are consumed, so taps and horizontal motion are
            // not consumed here.
            change.consume()
            moveNow.value(last)
            if (!change.pressed) {
                slotAdjacentToPreviousSlot = isInsideBounds(last)
                break
            }
        }
    } finally {
        // Runs on cancellation as well, so press always ends, though the release callback is then
        // not reached.
        pressNow.value(false)
    }
    releaseNow.value(last, slotAdjacentToPreviousSlot, dragging)
}
