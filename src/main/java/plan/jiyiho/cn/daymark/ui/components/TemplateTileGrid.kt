package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.domain.Template
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * A grid of template tiles with one deliberate flourish: selecting a tile glides a
 * single outlined frame from the old tile to the new one via `Animatable`-driven
 * offsets (px).
 *
 * The frame sizes/positions are derived from the grid container's own
 * [BoxWithConstraints], not from measured children.
 */
@Composable
fun TemplateTileGrid(
    templates: List<Template>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    columns: Int = 2,
) {
    val c = LocalDaymark.current
    val selectedTpl = templates.firstOrNull { it.id == selectedId }
    val ringColor by animateColorAsState(
        targetValue = selectedTpl?.let { templateTone(it, c).ink } ?: c.ink0,
        animationSpec = tween(180),
        label = "frameInk",
    )

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Clamped to 1 so the tileW division and the selIndex / cols row math never divide by
        // zero.
        val cols = columns.coerceAtLeast(1)
        val gap = 10.dp
        val tileH = 112.dp
        val strideY = tileH + gap
        // Container width is known up front at composition time, so tile size is exact
        // — no dependence on measured children.
        val tileW = (maxWidth - gap * (cols - 1)) / cols
        // This is -1 when nothing matches, which hides the frame.
        val selIndex = templates.indexOfFirst { it.id == selectedId }

        // Rows are keyed on templates + cols only.
        val rows = remember(templates, cols) { templates.chunked(cols) }
        // Only the first `revealed` rows are composed; the rest enter as the reveal window grows.
        val revealed = rememberRevealWindow(rows.size, firstRows = 2, step = 3)

        // Reveal the top rows only; build each row's weight-sliced Rows directly.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            rows.take(revealed).forEach { rowTpls ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = gap),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowTpls.forEach { t ->
                        val sel = t.id == selectedId
                        TemplateTile(
                            template = t,
                            selected = sel,
                            onClick = { onSelect(t.id) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Pad a short last row with weighted spacers so its tiles keep the same width
                    // as full rows, matching the tileW the frame uses.
                    repeat(cols - rowTpls.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        // The ring is shown whenever the selection is inside the revealed window.

        // Single floating outlined frame that moves to the selected tile. Targets are
        // plain px derived from the container width and fixed tile height.
        val density = LocalDensity.current
        val moveSpec = remember { spring<Float>(dampingRatio = 0.9f, stiffness = 650f) }
        val frameX = remember { Animatable(0f) }
        val frameY = remember { Animatable(0f) }
        val frameW = remember { Animatable(0f) }
        val frameH = remember { Animatable(0f) }
        val frameAlpha = remember { Animatable(0f) }
        // Whether the frame has been seeded onto a position yet. Lets first-settle snap
        // directly onto a tile without initial-0 placement flickering top-left.
        val placed = remember { mutableStateOf(false) }

        // Selection inside the reveal window → show the ring gliding to it. Otherwise
        // (nothing selected, or the selected tile not yet revealed) → hide it.
        val targetPx = if (selIndex >= 0 && (selIndex / cols) < revealed) {
            // Worked example: maxWidth 360dp, 2 columns and 10dp gap give tileW 175dp, so index 3
            // (column 1, row 1) targets x = 185dp and y = 122dp, converted to px.
            floatArrayOf(
                (selIndex % cols) * density.run { (tileW + gap).toPx() },
                (selIndex / cols) * density.run { strideY.toPx() },
                density.run { tileW.toPx() },
                density.run { tileH.toPx() },
            )
        } else null

        // Snap on first placement, then spring on every later selection change.
        LaunchedEffect(targetPx?.toList()) {
            // The effect is keyed on targetPx as a List because FloatArray compares by identity,
            // so a fresh array on each recomposition would restart this effect every time.
            val t = targetPx
            if (t == null) {
                // Clearing placed makes the next appearance snap onto its tile instead of gliding
                // from wherever it was last hidden.
                placed.value = false
            } else if (!placed.value) {
                frameX.snapTo(t[0]); frameY.snapTo(t[1])
                frameW.snapTo(t[2]); frameH.snapTo(t[3])
                placed.value = true
            } else {
                // Each property animates in its own child coroutine so all four move together; a
                // new key cancels them mid-flight and the next springs start from the current
                // values.
                launch { frameX.animateTo(t[0], moveSpec) }
                launch { frameY.animateTo(t[1], moveSpec) }
                launch { frameW.animateTo(t[2], moveSpec) }
                launch { frameH.animateTo(t[3], moveSpec) }
            }
        }
        // Keyed on a Boolean, so the fade runs only when the frame shows or hides, not on every
        // move.
        LaunchedEffect(targetPx != null) {
            frameAlpha.animateTo(if (targetPx != null) 1f else 0f, tween(if (targetPx != null) 160 else 140))
        }

        val shape = RoundedCornerShape(18.dp)
        // Placed after the Column, so it draws over the tiles; its zero size and zero alpha keep
        // it invisible until first placed.
        Box(
            modifier = Modifier
                .offset { IntOffset(frameX.value.roundToInt(), frameY.value.roundToInt()) }
                .width(density.run { frameW.value.toDp() })
                .height(density.run { frameH.value.toDp() })
                .graphicsLayer { alpha = frameAlpha.value }
                // Traveling mark: a barely-there fill + crisp border that glides between tiles.
                .background(ringColor.copy(alpha = 0.05f), shape)
                .border(1.5.dp, ringColor, shape),
        )
    }
}
