/*
 * Turns presses on a card into either a reorder drag or a long-press request, depending on whether
 * the shared SortController is already active. Each gesture starts at the first down and follows
 * only that pointer until it lifts, vanishes, or the idle branch gives up. The finally block
 * cancels any timer and ends a drag that was begun.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 排序模式下的抓取 + 拖拽手势，全程在 Initial 阶段观测指针。
 *
 * [SortController.active] 为真时，按下即 [SortController.begin]（须 [SortController.canGrab]），
 * 之后逐事件以指针现 y 调 [SortController.dragBy] 并消费；抬起/取消时 finally 调
 * [SortController.end]。非排序态下按住满 longPressTimeout 则调 [SortController.onLongPress]；
 * 在此之前滑出 touchSlop 即放弃。
 */
internal fun Modifier.sortDrag(ctrl: SortController, id: String): Modifier =
    pointerInput(ctrl, id) {
        // Each pass of this loop handles one press-to-release gesture, and keying on ctrl and id
        // restarts it when either changes.
        awaitEachGesture {
            // The Initial pass sees the press before child elements do, and it still counts if
            // they have already consumed it.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // 长按计时协程是否已触发 onLongPress。
            var opened = false
            var dragging = false
            val hold: Job?
            if (ctrl.active) {
                // 已在排序：本卡不可抓取时直接放过。
                if (!ctrl.canGrab(id)) return@awaitEachGesture
                ctrl.begin(id, down.position.y)
                dragging = true
                hold = null
            } else {
                // A null scope yields no timer, so this gesture can then never trigger
                // onLongPress.
                hold = ctrl.scope?.launch {
                    delay(viewConfiguration.longPressTimeoutMillis)
                    // This is set before the callback so that the next event ends the gesture
                    // instead of checking slop.
                    opened = true
                    ctrl.onLongPress(id)
                }
            }
            try {
                while (true) {
                    val ev = awaitPointerEvent(PointerEventPass.Initial)
                    val ch = ev.changes.firstOrNull { it.id == down.id }
                    // The gesture ends when the tracked pointer is missing from the event or no
                    // longer pressed.
                    if (ch == null || !ch.pressed) break
                    if (dragging) {
                        // 拖拽态：以指针现 y 校位，并消费事件。
                        ctrl.dragBy(id, ch.position.y)
                        ch.consume()
                    } else {
                        // 非排序：长按已触发或移动超出 touchSlop 即结束本次手势。
                        if (opened) break
                        val delta = ch.position - down.position
                        val slop = viewConfiguration.touchSlop
                        // Squared distances avoid a square root; with a slop of 8, the limit is
                        // 64, so a move of (6, 6) gives 72 and exits.
                        if (delta.x * delta.x + delta.y * delta.y > slop * slop) break
                    }
                }
            } finally {
                // This stops a pending timer after an early lift or slip, so only a steady hold
                // reaches onLongPress.
                hold?.cancel()
                if (dragging) ctrl.end(id)
            }
        }
    }
