/*
 * Draws a placeholder block in the theme's paper2 color that pulses in opacity while content
 * loads. When reduced motion is on, it stays fully opaque instead. Callers set its size through
 * the modifier and can replace the default 8 dp rounded shape.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.ui.rememberReducedMotion
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

@Composable
fun SkeletonBlock(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(8.dp),
) {
    val c = LocalDaymark.current
    // With reduced motion on, no infinite transition is created at all, so alpha is fixed at 1.
    val alpha = if (rememberReducedMotion()) 1f else {
        val fade = rememberInfiniteTransition(label = "skeleton").animateFloat(
            initialValue = .55f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(760, easing = LinearEasing), RepeatMode.Reverse),
            label = "skeletonFade",
        )
        fade.value
    }
    // Opacity is set in graphicsLayer ahead of background, so the fill drawn inside that layer is
    // what fades.
    Box(modifier.graphicsLayer { this.alpha = alpha }.background(c.paper2, shape))
}
