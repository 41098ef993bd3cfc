package plan.jiyiho.cn.daymark.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.LayoutCoordinates

private fun ContentDrawScope.drawRevealLayer(
    shrinkOrigin: MutableState<LayoutCoordinates?>,
    callCenterRoot: Offset,
    revealShrinking: MutableState<Boolean>,
    shrinkCircle: Animatable<Float, AnimationVector1D>,
) {
    // Copied to a local so the null check smart-casts; MutableState.value cannot be smart-cast.
    val coords = shrinkOrigin.value
    if (revealShrinking.value && coords != null) {
        // Clip the content to a circle of the animated radius around the reveal center.
        val (center, _) = revealGeometry(coords, callCenterRoot)
        val circle = Path().apply {
            addOval(Rect(center = center, radius = shrinkCircle.value))
        }
        // The qualified receiver is needed because the clipPath block's DrawScope has no
        // drawContent.
        clipPath(circle, clipOp = ClipOp.Intersect) { this@drawRevealLayer.drawContent() }
    } else {
        // With no coordinates or no shrink running, content draws unclipped.
        drawContent()
    }
}
