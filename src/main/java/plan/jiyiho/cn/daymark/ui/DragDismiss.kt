/*
 * Turns a downward drag on a panel into dismissal, and provides two pure helpers: one maps the
 * drag offset to an alpha, the other projects a horizontal fling to a page position. The modifier
 * converts its Dp thresholds to pixels and installs a pointer handler. For each gesture the
 * handler writes the offset into the shared MutableFloatState. On release it either calls
 * onDismiss and animates the panel out, or springs it back. Both the gesture loop and the
 * coroutines launched in the remembered scope write that same state.
 */
package plan.jiyiho.cn.daymark.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import plan.jiyiho.cn.daymark.ui.theme.easeSettle

/**
 * # 下拉收起的拖拽手势
 *
 * 下拉面板就是向下滑面板本身：指尖往下走多少，面板就跟多少。指尖一松，拖得够远（[commitDistance]）
 * 或向下甩得够快（[commitVelocity]）就调用 [onDismiss]，并在 [overshootToExit] 时沿 [easeSettle]
 * 曲线把面板送出底边；否则用弹簧回弹复位。
 *
 * 只有超过触摸 slop、主要向下的移动才会被认作下拉收起，此后沿途事件都会被 `consume()`；
 * 不达标就不消费，同一条手势留给底下控件处理。
 *
 * `canStartDrag` 返回 false 时，本次拖动不开始，事件也不被消费。
 */
@Composable
internal fun Modifier.dragDownToDismiss(
    offsetY: MutableFloatState,
    enabled: Boolean = true,
    commitDistance: Dp = 120.dp,
    commitVelocity: Dp = 900.dp,
    overshootToExit: Boolean = true,
    canStartDrag: () -> Boolean = { true },
    onDismiss: () -> Unit,
): Modifier {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val commitDistPx = with(density) { commitDistance.toPx() }
    val commitVelPx = with(density) { commitVelocity.toPx() }
    // Changing enabled or either pixel threshold restarts the pointer block. When disabled, the
    // block returns at once and no gesture is handled.
    return pointerInput(enabled, commitDistPx, commitVelPx) {
        if (enabled) {
            detectDownDismiss(scope, offsetY, commitDistPx, commitVelPx, overshootToExit, canStartDrag, onDismiss)
        }
    }
}

/**
 * 下拉手势本体：每条手势先等按下，再在主阶段逐帧跟随指尖，放手后决定收起还是回弹。
 */
private suspend fun PointerInputScope.detectDownDismiss(
    scope: CoroutineScope,
    offsetY: MutableFloatState,
    commitDistPx: Float,
    commitVelPx: Float,
    overshootToExit: Boolean,
    canStartDrag: () -> Boolean,
    onDismiss: () -> Unit,
) {
    // Starting a drag requires a downward travel beyond this slop.
    val touchSlop = viewConfiguration.touchSlop
    // 面板被送出时的目标偏移：整块区域的高度。
    val maxY = size.height.toFloat()
    // 正在进行的回弹动画，新的拖动开始时取消。
    var settleJob: Job? = null

    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Main)
        // 某底层已抢走的事件不再收。
        if (down.isConsumed) return@awaitEachGesture

        val velocityTracker = VelocityTracker()
        // The drag continues from the current offset, so a panel caught mid-spring at 40px that is
        // pulled a further 30px reads 70px. A negative leftover offset starts from 0.
        val startOffset = offsetY.floatValue.coerceAtLeast(0f)
        var dragging = false
        var velocity = 0f
        while (true) {
            val change = awaitPointerEvent(PointerEventPass.Main)
                .changes.firstOrNull { it.id == down.id } ?: break
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            // Velocity is sampled on every event, including the release, so after the loop it
            // holds the downward speed in px/s at release.
            velocity = velocityTracker.calculateVelocity().y
            if (!change.pressed) break
            // If something else consumed the change before this handler claimed the drag, the
            // gesture is left to it.
            if (change.isConsumed && !dragging) break

            val delta = change.position.y - down.position.y
            val horizontal = change.position.x - down.position.x
            if (!dragging) {
                // 识别为下拉收起：超过触摸 slop、向下、且为主方向。未达标不消费，让同一条事件留给
                // 底下控件。
                if (delta > touchSlop && delta > abs(horizontal)) {
                    // 调用方拒绝时不开始拖动，也不消费事件。
                    if (!canStartDrag()) break
                    // Once claimed, any running spring is cancelled so it cannot overwrite the
                    // offset. The offset then includes the slop distance already travelled.
                    dragging = true
                    settleJob?.cancel()
                    offsetY.floatValue = startOffset + delta
                    change.consume()
                }
            } else {
                // delta is always measured from the original down point, not the previous event.
                val raw = startOffset + delta
                val clamped = raw.coerceAtLeast(0f)
                // Dragging back to the top clears dragging, so no settle animation runs. The loop
                // also breaks, so the rest of this gesture is ignored.
                if (clamped <= 0f) {
                    offsetY.floatValue = 0f
                    dragging = false
                    // 拖回顶部：复位并结束本次拖动，不消费。
                    break
                }
                offsetY.floatValue = clamped
                change.consume()
            }
        }

        if (dragging) {
            // For example, at density 2 the default distance is 240px and the default velocity
            // 1800px/s. A release at 180px moving at 2000px/s still dismisses.
            val dist = offsetY.floatValue
            // 距离或向下速度任一达到阈值即收起。
            if (dist >= commitDistPx || velocity >= commitVelPx) {
                // onDismiss runs before the exit animation starts. The exit job is not kept in
                // settleJob, so a later drag does not cancel it.
                onDismiss()
                if (overshootToExit) {
                    val start = dist
                    scope.launch {
                        animate(
                            initialValue = start,
                            targetValue = maxY,
                            // 把面板送出底边。
                            animationSpec = tween(durationMillis = 240, easing = easeSettle),
                        ) { value, _ -> offsetY.floatValue = value }
                    }
                }
            } else {
                // 未达阈值：弹簧回弹复位。
                val start = dist
                // Kept so that the next claimed drag can cancel this spring.
                settleJob = scope.launch {
                    animate(
                        initialValue = start,
                        targetValue = 0f,
                        animationSpec = spring(dampingRatio = 0.82f, stiffness = 420f),
                    ) { value, _ -> offsetY.floatValue = value }
                }
            }
        }
    }
}

/**
 * 按下拉距离占高度的比例把透明度从 1 线性降到 [floor]；高度无效时保持不透明。
 */
fun dismissAlpha(offsetPx: Float, heightPx: Float, floor: Float = 0.55f): Float {
    // Avoids dividing by a zero or negative height.
    if (heightPx <= 0f) return 1f
    // Offset 300 of height 600 with floor 0.55 gives 1 - 0.45 * 0.5 = 0.775.
    return 1f - (1f - floor) * (offsetPx / heightPx).coerceIn(0f, 1f)
}

/**
 * 按甩动速度推算翻页目标位置（以页为单位）；速度够快时至少翻过一页，结果钳在 [min]..[max]。
 */
fun flingPageTarget(
    from: Float,
    velocityX: Float,
    stepPx: Float,
    min: Float,
    max: Float,
    minFlingVelocityPxPerSec: Float,
    projection: Float = 0.14f,
): Float {
    // With no usable page width, only the clamp applies.
    if (stepPx <= 0f) return from.coerceIn(min, max)
    // Leftward (negative) velocity raises the target. From 2 with -1000px/s and a 500px step: 2 +
    // 0.14 * 2 = 2.28.
    var target = from - projection * velocityX / stepPx
    // A fast enough fling forces at least the adjacent page. In the case above, with a threshold
    // of 800 the target becomes max(2.28, 3) = 3, and starting from 2.4 it also becomes 3.
    if (abs(velocityX) >= minFlingVelocityPxPerSec) {
        target = if (velocityX < 0f) {
            kotlin.math.max(target, floor(from) + 1f)
        } else {
            kotlin.math.min(target, ceil(from) - 1f)
        }
    }
    // Clamping happens last, so the forced page step still cannot leave min..max.
    return target.coerceIn(min, max)
}
