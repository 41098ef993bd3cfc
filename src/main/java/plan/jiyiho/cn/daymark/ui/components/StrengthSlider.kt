/*
 * Draws a 0..100 slider as a line and dot on a Canvas, with the current number shown to its right.
 * A pointer handler maps each touch x-position through a 5dp inset to an integer. It reports
 * changes through onChange and reports the last value through onChangeFinished when the gesture
 * ends. The drawn position comes only from the value parameter, so the dot moves only when the
 * caller passes the new value back in. A dragging flag, shared between the gesture and the drawing
 * code, drives a spring that enlarges the thumb.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import plan.jiyiho.cn.daymark.ui.rememberSoftTick
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// 专注强度滑块 · 极简单线条

@Composable
fun StrengthSlider(
    value: Int,                       // 0..100
    onChange: (Int) -> Unit,
    onChangeFinished: (Int) -> Unit,
    modifier: Modifier = Modifier,
    inkColor: Color? = null,
    lineColor: Color? = null
) {
    // Explicit colors take priority; otherwise the theme's ink0 and line are used.
    val t = LocalDaymark.current
    val ink  = inkColor  ?: t.ink0
    val line = lineColor ?: t.line
    // 当前值与回调通过 rememberUpdatedState 捕获，pointerInput(Unit) 内部始终取最新引用。
    val currentValue by rememberUpdatedState(value)
    val currentOnChange by rememberUpdatedState(onChange)
    val currentOnChangeFinished by rememberUpdatedState(onChangeFinished)

    // onTick 同样通过 rememberUpdatedState 让 pointerInput 内部每次取最新引用。
    val onTick by rememberUpdatedState(rememberSoftTick())

    // 进度条直接用 value/100f
    val progress = value.coerceIn(0, 100) / 100f

    // Written by the pointer handler and read by the swell animation. The finally block resets it,
    // so a cancelled gesture also shrinks the thumb.
    var dragging by remember { mutableStateOf(false) }

    // 拖动时 thumb 放大到 1.3 倍，spring dampingRatio = 0.6f / stiffness = 900f
    val swell by animateFloatAsState(
        targetValue = if (dragging) 1.3f else 1f,
        animationSpec = spring(
            dampingRatio = 0.6f,
            stiffness = 900f
        ),
        label = "sliderSwell"
    )

    // The row has a fixed 30dp height. The slider takes the remaining width, and the number gets a
    // 24dp column after a 10dp spacer.
    Row(
        modifier = modifier.height(30.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // 滑块区 weight(1f)，给数字留右侧固定空位
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .pointerInput(Unit) {
                    // 每次按下即按位置取值，随后跟随拖动；抬起或取消时收尾调用 onChangeFinished。
                    awaitEachGesture {
                        // Each press starts a new pass of awaitEachGesture, and lastValue is
                        // reseeded from the latest value.
                        val down = awaitFirstDown()
                        dragging = true

                        // 本次手势内的最新值
                        var lastValue = currentValue
                        // Converts an x-position to a value, e.g. width 210px with a 5px inset
                        // gives usable 200, so x=105 gives 100/200*100 = 50. Positions left of the
                        // inset clamp to 0 and past the end clamp to 100. coerceAtLeast(1f) keeps
                        // the divisor positive when the box is narrower than both insets.
                        fun emit(at: Float) {
                            val inset = 5.dp.toPx()
                            val usable = (size.width - 2 * inset).coerceAtLeast(1f)
                            val raw = ((at - inset) / usable * 100f)
                                .roundToInt().coerceIn(0, 100)
                            // Only a changed integer is reported, so small moves within one step
                            // do not call onChange again.
                            if (raw != lastValue) {
                                // 跨过 10 的整倍数时给一次触觉反馈
                                if (lastValue / 10 != raw / 10) {
                                    // Crossing from 19 to 20 ticks (1 vs 2), moving from 20 to 29
                                    // does not, and a jump across several tens ticks once.
                                    onTick()
                                }
                                lastValue = raw
                                currentOnChange(raw)
                            }
                        }
                        // A tap without movement still sets the value at the touch point.
                        emit(down.position.x)

                        try {
                            // Follows only the pointer that went down and returns when it lifts or
                            // the gesture is cancelled. Consuming each change keeps other handlers
                            // from also acting on the drag.
                            drag(down.id) { change ->
                                emit(change.position.x)
                                change.consume()
                            }
                        } finally {
                            // The finally block also runs when the gesture coroutine is cancelled,
                            // so every press ends with the flag cleared and the finish callback
                            // called.
                            dragging = false
                            // lastValue holds the gesture's own latest result, which may be newer
                            // than the value the caller has recomposed with.
                            currentOnChangeFinished(lastValue)
                        }
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Uses the same 5dp inset as emit, so the thumb sits under the touch point.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val midY = size.height / 2f
                val inset = 5.dp.toPx()
                // For example, width 210px, inset 5px and progress 0.5 give cx = 200 * 0.5 + 5 =
                // 105.
                val cx = (size.width - 2 * inset) * progress + inset
                val strokePx = 1.dp.toPx()

                // 底线（1dp）
                drawLine(
                    color = line,
                    start = Offset(inset, midY),
                    end   = Offset(size.width - inset, midY),
                    strokeWidth = strokePx,
                    cap = StrokeCap.Round
                )
                // 进度线（1.5dp + alpha 0.6f）
                drawLine(
                    color = ink.copy(alpha = 0.6f),
                    start = Offset(inset, midY),
                    end   = Offset(cx, midY),
                    strokeWidth = 1.5.dp.toPx(),
                    cap = StrokeCap.Round
                )
                // thumb：4dp ink 圆点
                drawCircle(
                    color = ink,
                    radius = 4.dp.toPx() * swell,
                    center = Offset(cx, midY)
                )
            }
        }

        // ----- 数字：AnimatedContent 上下滑入滑出，跟随 value 变化 -----
        Spacer(Modifier.width(10.dp))
        // Rising values slide in from below and exit upward, and falling values do the reverse,
        // over 140ms each way with a fade.
        AnimatedContent(
            targetState = value,
            transitionSpec = {
                val up = targetState > initialState
                (slideInVertically(animationSpec = tween(140)) { h ->
                    if (up) h else -h
                } + fadeIn(tween(140))) togetherWith
                (slideOutVertically(animationSpec = tween(140)) { h ->
                    if (up) -h else h
                } + fadeOut(tween(140)))
            },
            contentAlignment = Alignment.Center,
            modifier = Modifier.width(24.dp),
            label = "sliderDigits"
        ) { v ->
            Text(
                text = v.toString(),
                color = ink.copy(alpha = 0.55f),
                fontSize = 11.sp,
                fontFamily = DaymarkFonts.mono,
                textAlign = TextAlign.End,
                maxLines = 1
            )
        }
    }
}
