package plan.jiyiho.cn.daymark.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.flow.first
import kotlin.comparisons.maxOf
import kotlin.math.hypot
import plan.jiyiho.cn.daymark.ui.theme.easeOut
import plan.jiyiho.cn.daymark.ui.theme.easeSettle

// Reveal and shrink layers: modifiers that clip their content to a circle that grows or
// shrinks from a point.
internal const val REVEAL_DURATION_MS = 420

/**
 * Reveal clip-circle geometry for a layer that occupies [coords]'s bounds: [originRoot] in the
 * layer's local space, and the distance from it to the furthest corner of those bounds. That is
 * the radius at which the circle covers the whole layer.
 */
private fun revealGeometry(coords: LayoutCoordinates, originRoot: Offset): Pair<Offset, Float> {
  // originRoot is in root coordinates, so subtracting the layer's own root position gives the
  // origin in the layer's local space.
  val origin = originRoot - coords.localToRoot(Offset.Zero)
  val w = coords.size.width.toFloat()
  val h = coords.size.height.toFloat()
  // The furthest of the four corners sets the radius. For example, a 100×200 layer with its origin
  // at (0, 0) needs hypot(100, 200) ≈ 223.6.
  return origin to
      maxOf(
          hypot(origin.x.toDouble(), origin.y.toDouble()),
          hypot((w - origin.x).toDouble(), origin.y.toDouble()),
          hypot(origin.x.toDouble(), (h - origin.y).toDouble()),
          hypot((w - origin.x).toDouble(), (h - origin.y).toDouble()),
        )
        .toFloat()
}

/**
 * Clips its content to a circle that grows from [originRoot] to cover the whole layer, then
 * calls [onDone]. The radius animates from 0 to the [revealGeometry] max on an [Animatable].
 */
@Composable
private fun Modifier.revealLayer(originRoot: Offset?, onDone: () -> Unit): Modifier {
  // With no origin, the layer draws unclipped and onDone is never called.
  if (originRoot == null) return this
  val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
  val radius = remember { Animatable(0f) }
  // A new origin restarts the effect, and the radius animates on from its current value rather
  // than from 0.
  LaunchedEffect(originRoot) {
    // Grow the circle once the layer has been laid out; the radius stays 0 until then
    // so the layer starts hidden.
    snapshotFlow { coords.value }.first { it != null }
    // Leaves without animating if the coordinates were cleared again after first resumed.
    val layout = coords.value ?: return@LaunchedEffect
    val (_, target) = revealGeometry(layout, originRoot)
    radius.animateTo(target, tween(REVEAL_DURATION_MS, easing = easeOut))
    // The circle now covers the whole layer; report completion.
    onDone()
  }
  // Updated on every layout pass; this is what lets the wait in the effect resume.
  return onGloballyPositioned { coords.value = it }
    .drawWithContent {
      val c = coords.value
      // The center is recomputed each frame, so the circle stays anchored to the same root point
      // if the layer moves.
      val center = if (c != null) originRoot - c.localToRoot(Offset.Zero) else originRoot
      val r = if (c == null) 0f else radius.value
      val path = Path().apply { addOval(Rect(center, r)) }
      clipPath(path) { this@drawWithContent.drawContent() }
    }
}

/**
 * Clips its content to a circle around [originRoot] that shrinks from covering the whole layer
 * down to nothing, then calls [onDone].
 */
@Composable
private fun Modifier.shrinkLayer(originRoot: Offset?, onDone: () -> Unit): Modifier {
  if (originRoot == null) return this
  val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
  val radius = remember { Animatable(0f) }
  // Set once the radius has been snapped to its full size.
  var armed by remember { mutableStateOf(false) }
  LaunchedEffect(originRoot) {
    snapshotFlow { coords.value }.first { it != null }
    val layout = coords.value ?: return@LaunchedEffect
    val (_, maxRadius) = revealGeometry(layout, originRoot)
    // Widens the bounds so snapTo and animateTo are not clamped below maxRadius.
    radius.updateBounds(0f, maxRadius)
    // The snap comes before armed is set, so the first clipped frame already covers the whole
    // layer instead of flashing empty.
    radius.snapTo(maxRadius)
    armed = true
    radius.animateTo(0f, tween(420, easing = easeSettle))
    onDone()
  }
  return onGloballyPositioned { coords.value = it }
    .drawWithContent {
      val c = coords.value
      // Until the circle is armed at full size, draw the layer unclipped.
      if (!armed || c == null) {
        drawContent()
      } else {
        val center = originRoot - c.localToRoot(Offset.Zero)
        val path = Path().apply { addOval(Rect(center, radius.value)) }
        clipPath(path) { this@drawWithContent.drawContent() }
      }
    }
}
