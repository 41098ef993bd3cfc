/*
 * Detects a long press on the first pointer and then follows that pointer until it lifts. Phase
 * one times the hold against longPressMs and gives up on a lift or a drag past touch slop; phase
 * two reports each change to onMove, consumes it, and calls onFinish at the end.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * 表情转盘的指头手势。按住超过 [longPressMs] 才调用 [onStart]，短点不触发。
 *
 * 流程：等到第一个手指落下（[awaitFirstDown]，不要求事件未被消费），用系统时钟
 * [SystemClock.uptimeMillis] 计时：如果在达到阈值前手指先抬起、或拉动超过触摸阈值，
 * 就此放弃。达到阈值后调用 [onStart]，之后每次事件把这根手指的位置经 [onMove] 吐出，
 * 直到这根手指抬起或不再出现时调用 [onFinish]。
 */
internal suspend fun AwaitPointerEventScope.awaitReactionGesture(
    longPressMs: Long,
    onStart: () -> Unit,
    onMove: (Offset) -> Unit,
    onFinish: () -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val start = SystemClock.uptimeMillis()
    var lifted = false
    var dragged = false

    // 阶段一：计时，直到指头抬起、拉动超过触摸阈值、或累计按住达到阈值。
    // 每等一次事件最多只等到剩余时间为止。
    while (true) {
        // Example: with longPressMs 500 and 320 ms elapsed, remaining is 180, so the next wait is
        // capped at 180 ms.
        val remaining = longPressMs - (SystemClock.uptimeMillis() - start)
        if (remaining <= 0L) break
        // A timeout breaks with neither flag set, so the hold counts as complete.
        val event = withTimeoutOrNull(remaining) { awaitPointerEvent() } ?: break
        // A missing change for this pointer also leaves both flags false, which starts the
        // gesture.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) {
            lifted = true
            break
        }
        if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
            dragged = true
            break
        }
    }
    if (lifted || dragged) return // 普通轻点或滑动，不弹转盘
    onStart()

    // 阶段二：跟手，直到这根指头抬起。把指针位置吐给 onMove 并消费掉事件。
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        // The release change is still passed to onMove before the loop stops.
        onMove(change.position)
        change.consume()
        if (!change.pressed) break
    }
    onFinish()
}
