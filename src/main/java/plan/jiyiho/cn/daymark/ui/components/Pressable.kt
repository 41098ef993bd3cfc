/*
 * Press-feedback modifiers that shrink what follows them while held and record where each press
 * landed. Each modifier uses one interaction source for three things: the clickable, the scale
 * animation from pressScaleOf, and recordRevealPoint. recordRevealPoint turns the source's Press
 * events into root coordinates written to LocalRevealPoint.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import plan.jiyiho.cn.daymark.ui.theme.easeOut

/**
 * 按压反馈的点按：按下时把后续内容缩到 [pressedScale]，松开回弹；没有水波纹。
 *
 * 缩放作用于链上位于它之后的修饰与内容，所以调用方先 clip / 画底，再接 pressable。
 * 触感由调用方自己配（pressHaptic / tick），这里不播。[enabled] 为 false 时既不缩放也不响应。
 * 每次按下都把触点（根坐标）记进 [LocalRevealPoint]，页面展开过渡从那里开始。
 */
fun Modifier.pressable(
    interactionSource: MutableInteractionSource,
    pressedScale: Float = 0.97f,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    // The scale is read inside the graphicsLayer block, so press changes only redraw the layer and
    // leave the layout size unchanged.
    val scale by pressScaleOf(interactionSource, pressedScale, enabled)
    this
        .then(recordRevealPoint(interactionSource))
        .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick)
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
}

/**
 * [pressable] 的长按版本：点按与长按共用同一个按压缩放。
 * [onClick] 为 null 时点按不做事，长按照常；两者都为 null 或 [enabled] 为 false 时不响应。
 */
@OptIn(ExperimentalFoundationApi::class)
fun pressableLong(
    modifier: Modifier,
    source: MutableInteractionSource,
    pressScale: Float,
    enabled: Boolean,
    onClick: (() -> Unit)?,
    onLongClick: (() -> Unit)?,
): Modifier = modifier.composed {
    // With neither handler present the element is disabled, so presses neither scale it nor
    // register as clicks.
    val active = enabled && (onClick != null || onLongClick != null)
    val scale by pressScaleOf(source, pressScale, active)
    // onClick is wrapped because combinedClickable needs a non-null click. A null onClick
    // therefore makes a tap do nothing while a long press still fires.
    this
        .then(recordRevealPoint(source))
        .combinedClickable(
            interactionSource = source,
            indication = null,
            enabled = active,
            onLongClick = onLongClick,
            onClick = { onClick?.invoke() },
        )
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
}

/** Shared press curve: quick ease-out in, a slightly slower settle back out. */
@Composable
private fun pressScaleOf(source: MutableInteractionSource, pressedScale: Float, enabled: Boolean): State<Float> {
    val pressed by source.collectIsPressedAsState()
    // enabled gates the scale as well as the click, so a disabled element never shrinks.
    val down = enabled && pressed
    // The duration follows the new target: 90 ms going in and 180 ms settling back. With
    // pressedScale 0.97, a 200 dp wide control draws at 194 dp while held.
    return animateFloatAsState(
        targetValue = if (down) pressedScale else 1f,
        animationSpec = tween(if (down) 90 else 180, easing = easeOut),
        label = "pressScale",
    )
}

/**
 * Writes each press position, converted to root coordinates, into [LocalRevealPoint]. The
 * coordinates are kept in a plain holder, so layout passes cause no recomposition.
 */
@Composable
private fun recordRevealPoint(source: MutableInteractionSource): Modifier {
    val reveal = LocalRevealPoint.current
    // A one-slot array holds the latest coordinates. Writing it on every layout pass triggers no
    // recomposition, as a state would.
    val coords = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // Restarts when the source or the provided state changes. It collects interactions for as long
    // as the caller stays composed.
    LaunchedEffect(source, reveal) {
        source.interactions.collect { interaction ->
            val at = coords[0]
            // Presses before the first layout, or after the node leaves the tree, are skipped. The
            // conversion uses only attached coordinates.
            if (interaction is PressInteraction.Press && at != null && at.isAttached) {
                reveal.value = at.localToRoot(interaction.pressPosition)
            }
        }
    }
    // Updates the holder every time the element is positioned, so each press converts through the
    // latest placement.
    return Modifier.onGloballyPositioned { coords[0] = it }
}
