/*
 * Reads the platform touch slop once, then runs the horizontal pick-by-drag tracker on every
 * gesture inside this pointer-input scope, passing the callbacks through as State holders.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPickByDragGestures(
    slotWidth: Float,
    pressNow: State<(Boolean) -> Unit>,
    downNow: State<(Offset) -> Unit>,
    moveNow: State<(Offset) -> Unit>,
    releaseNow: State<(releaseOffset: Offset, slotAdjacentToPreviousSlot: Boolean, horizontalDragStarted: Boolean) -> Unit>,
) {
    // A zero or negative slot width returns before any gesture loop starts, so none of the
    // callbacks ever fire.
    if (slotWidth <= 0f) return
    val slop = viewConfiguration.touchSlop
    awaitEachGesture { awaitPickByDrag(pressNow, downNow, slop, moveNow, releaseNow) }
}
