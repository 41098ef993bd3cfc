package plan.jiyiho.cn.daymark.ui

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.LocalContext

/** Hold time before a row drag begins. */
private const val DRAG_START_MS = 120L

/**
 * Row drag that trips only after a [DRAG_START_MS] hold, measured from the first
 * finger-down. [onDragStart] fires at the position where the hold completes;
 * [onDrag] receives each follow-up delta. Moving farther than the touch slop
 * before the hold completes abandons the gesture.
 */
suspend fun PointerInputScope.detectDragAfterShortPress(
    /** Checked the instant the hold completes (not on finger-up), so an ineligible
     *  drag can be refused. */
    canStartDrag: () -> Boolean,
    onDragStart: (Offset) -> Unit,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit,
) {
    val slop = viewConfiguration.touchSlop
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Main)
        if (down.isConsumed) return@awaitEachGesture
        var dragging = false
        var lastPos = down.position
        // Wall-clock hold deadline, re-checked on every pointer event.
        val tripAt = SystemClock.uptimeMillis() + DRAG_START_MS
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Main)
            // The tracked pointer missing from the event ends the gesture the same way a lift
            // does.
            val change = event.changes.find { it.id == down.id } ?: run {
                if (dragging) onDragEnd() else onDragCancel()
                return@awaitEachGesture
            }
            if (!change.pressed) {
                if (dragging) onDragEnd() else onDragCancel()
                return@awaitEachGesture
            }
            if (change.isConsumed && !dragging) return@awaitEachGesture // consumed elsewhere before the drag began
            val pos = change.position
            if (!dragging) {
                val moved = (pos - down.position).getDistance()
                // The deadline is checked only when a pointer event arrives, so a finger held
                // perfectly still trips on its next event, not exactly at the deadline.
                if (SystemClock.uptimeMillis() >= tripAt) {
                    // Hold complete — arm. A refused drag emits nothing and ends the gesture.
                    if (!canStartDrag()) return@awaitEachGesture
                    dragging = true
                    // Consuming the tripping event keeps an enclosing list from also scrolling on
                    // it.
                    change.consume()
                    onDragStart(pos)
                } else if (moved > slop) {
                    return@awaitEachGesture // scroll intent won; let the list scroll
                }
            } else {
                // A delta from the previous event, not from down, so the onDrag values add up to
                // the total move: 100 to 104 to 110 gives 4, then 6.
                val d = pos - lastPos
                change.consume()
                if (d != Offset.Zero) onDrag(d)
            }
            // Tracked during the hold too, so the first onDrag delta is measured from the
            // onDragStart position.
            lastPos = pos
        }
    }
}

/**
 * Respects the system "Remove animations" developer setting
 * (`Settings.Global.ANIMATOR_DURATION_SCALE == 0`). Callers render the end state
 * directly when this is true. Read once per context (`remember`).
 */
@Composable
fun rememberReducedMotion(): Boolean {
    val ctx = LocalContext.current
    return remember(ctx) { animationScaleDisabled(ctx) }
}

private fun animationScaleDisabled(ctx: Context): Boolean = runCatching {
    // Only an exact 0 counts; 0.5 still animates. If the setting is absent, 1 applies, and a
    // failed read gives false.
    Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
}.getOrDefault(false)
