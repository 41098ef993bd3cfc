/*
 * Shows a home-screen widget preview by drawing the same bitmap WidgetArtRenderer produces, sized
 * per shape in dp and turned into pixels with the screen density. The bitmap is cached and rebuilt
 * only when shape, snapshot, density or the time from rememberNow changes. It is then shrunk to
 * fit the given width: layout reports the smaller size and graphicsLayer draws the image at that
 * scale.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.widget.WidgetArtRenderer
import plan.jiyiho.cn.daymark.widget.WidgetShape
import plan.jiyiho.cn.daymark.widget.WidgetSnapshot
import kotlin.math.roundToInt

/**
 * 小组件预览：复用 WidgetArtRenderer 位图，设计效果 = 实际小组件效果。
 */
@Composable
fun WidgetPreview(
    snapshot: WidgetSnapshot,
    shape: WidgetShape,
    width: Dp,
    modifier: Modifier = Modifier
) {
    // 各形状预览尺寸（dp）
    val (pw, ph) = when (shape) {
        // Base preview size in dp for each shape; it sets both the bitmap's pixel size and the
        // layout width that scale divides by.
        WidgetShape.LIST -> 354.dp to 171.dp
        WidgetShape.STACK -> 171.dp to 171.dp
        WidgetShape.ROW -> 171.dp to 79.dp
        WidgetShape.COMPACT -> 80.dp to 80.dp
    }
    val radiusPreview = when (shape) {
        WidgetShape.COMPACT -> 14f
        else -> 20f
    }
    val form = when (shape) {
        WidgetShape.LIST -> WidgetArtRenderer.Form.LIST
        // STACK has no form of its own name and is drawn with the FULL form.
        WidgetShape.STACK -> WidgetArtRenderer.Form.FULL
        WidgetShape.ROW -> WidgetArtRenderer.Form.ROW
        WidgetShape.COMPACT -> WidgetArtRenderer.Form.COMPACT
    }
    // Pixel size is dp times density, rounded and kept at least 1; for example, LIST at density
    // 2.75 gives 354 × 2.75 = 973.5, which rounds to 974 px wide.
    val density = LocalDensity.current.density
    val now = rememberNow()
    val painter = remember(shape, snapshot, density, now) {
        WidgetArtRenderer
            .render(
                snapshot.cards, (pw.value * density).roundToInt().coerceAtLeast(1),
                (ph.value * density).roundToInt().coerceAtLeast(1), density,
                radiusPreview, form, snapshot.neutral, now
            ).asImageBitmap()
    }
    // 限到可用宽内等比缩放，避免挤出屏幕
    val scale = minOf(1f, (width - 28.dp) / pw)
    // layout 真缩尺寸：graphicsLayer 只视觉缩放、占位不变。
    // Constraints() 排除父给的最小约束，避免内容被拉高。
    Box(
        modifier = modifier.layout { measurable, _ ->
            val p = measurable.measure(Constraints())
            // The reported size is the full measured size times scale; for example, with width
            // 300dp the scale is (300 − 28) / 354 ≈ 0.77, so 974 px reports about 748 px.
            layout((p.width * scale).roundToInt(), (p.height * scale).roundToInt()) {
                p.place(0, 0)
            }
        },
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            bitmap = painter, contentDescription = null,
            modifier = Modifier
                .requiredSize(pw, ph)
                .graphicsLayer {
                    scaleX = scale; scaleY = scale
                    // A top-left origin keeps the shrunk image inside the smaller box, which is
                    // placed at (0, 0).
                    transformOrigin = TransformOrigin(0f, 0f)
                }
        )
    }
}
