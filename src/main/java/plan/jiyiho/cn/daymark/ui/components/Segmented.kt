/*
 * A pill-shaped segmented selector. The track width reported by onSizeChanged is split evenly into
 * slots. A lens block sits at the selected key's slot, or during a drag at the slot under the
 * finger. A LaunchedEffect snaps the lens to its first position and springs it to later ones.
 * Gesture callbacks in rememberUpdatedState turn x positions into slot indices and route through
 * pick. pick calls onSelect for a new key, and onReselect only for a tap on the current one.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected as selectedSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import plan.jiyiho.cn.daymark.ui.rememberTick
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 分段开关：等宽分段的轨道上，一枚“镜片”滑到选中项下面。
 *
 * [options] 是 key → 显示文字。点按某段即选中；也可以按住沿轨道横向拖，镜片跟着手指逐段走，
 * 松手处的那段被选中。点按已选中的那段时调用 [onReselect]（例如“替换照片”），不会再调 [onSelect]。
 * [selected] 不在 [options] 里时不画镜片。[tone] 为 null 时用主题配色。
 */
@Composable
fun Segmented(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 36.dp,
    tone: SegmentedTone? = null,
    onReselect: ((String) -> Unit)? = null,
) {
    val c = LocalDaymark.current
    // A null tone builds the four colours from the theme's paper and ink values.
    val t = tone ?: SegmentedTone(track = c.paper2, lens = c.paper1, selected = c.ink0, idle = c.ink2)
    val tick = rememberTick()
    val count = options.size
    var widthPx by remember { mutableIntStateOf(0) }
    // Slot width in px: a 300 px track with 3 options gives 100. Before the first measure widthPx
    // is 0, so slot is 0 and no lens is drawn.
    val slot = if (count > 0) widthPx / count.toFloat() else 0f
    val selectedIndex = options.indexOfFirst { it.first == selected }
    // While a finger drags along the track the lens follows the slot under it; null otherwise.
    var dragIndex by remember { mutableStateOf<Int?>(null) }
    // True while a finger is down; only the lens scale reads it.
    var pressed by remember { mutableStateOf(false) }
    val lensIndex = dragIndex ?: selectedIndex

    val lensX = remember { Animatable(0f) }
    var placed by remember { mutableStateOf(false) }
    // Restarts when the lens index or slot width changes, so a resize also moves the lens, and a
    // running spring is cancelled.
    LaunchedEffect(lensIndex, slot) {
        if (lensIndex < 0 || slot <= 0f) {
            placed = false
            return@LaunchedEffect
        }
        // The target is the slot's left edge: index 2 with 100 px slots gives 200.
        val target = lensIndex * slot
        // The first placement snaps, so the lens does not slide in from the left edge.
        if (!placed) {
            lensX.snapTo(target)
            placed = true
        } else {
            // Later changes spring from wherever the lens currently is, even mid-animation.
            lensX.animateTo(target, spring(dampingRatio = 0.86f, stiffness = 700f))
        }
    }
    // The lens shrinks to 0.96 while pressed, over 140 ms each way.
    val lensScale by animateFloatAsState(if (pressed) 0.96f else 1f, tween(140), label = "lensScale")

    // x 250 with 100 px slots gives slot 2. Negative x truncates to 0, and x past the end is
    // clamped to count - 1.
    fun slotAt(x: Float): Int = (x / slot).toInt().coerceIn(0, count - 1)
    fun pick(index: Int, byTap: Boolean) {
        val key = options[index].first
        if (key == selected) {
            // Only a tap on the current segment counts as a re-pick; dragging back onto it
            // simply keeps the selection.
            if (byTap) onReselect?.invoke(key)
        } else {
            // A committed drag does not tick here, because moveNow already ticked on each slot
            // change.
            if (byTap) tick()
            onSelect(key)
        }
    }
    // The gesture loop reads these through State, so it does not restart when the lambdas change.
    val pressNow = rememberUpdatedState<(Boolean) -> Unit> { down ->
        pressed = down
        // A gesture that ends (or is cancelled) hands the lens back to the selection.
        if (!down) dragIndex = null
    }
    val downNow = rememberUpdatedState<(Offset) -> Unit> { dragIndex = null }
    val moveNow = rememberUpdatedState<(Offset) -> Unit> { p ->
        val i = slotAt(p.x)
        // Ticks once per slot crossed, measured against the slot the lens currently shows.
        if (i != (dragIndex ?: selectedIndex)) tick()
        dragIndex = i
    }
    val releaseNow = rememberUpdatedState<(Offset, Boolean, Boolean) -> Unit> { p, inside, dragged ->
        // A tap must land inside the track; a drag commits wherever the finger left it.
        if (dragged || inside) pick(slotAt(p.x), byTap = !dragged)
    }

    // A 50 percent corner radius rounds the ends fully. The same shape clips the track and draws
    // the lens.
    val shape = RoundedCornerShape(percent = 50)
    val slotDp = with(LocalDensity.current) { slot.toDp() }
    // Clipping before the background keeps the lens inside the pill. onSizeChanged feeds widthPx,
    // which drives slot.
    Box(
        modifier
            .height(height)
            .clip(shape)
            .background(t.track, shape)
            .onSizeChanged { widthPx = it.width }
            .pointerInput(slot, count) {
                // Keyed on slot and count, so the detector restarts with the current slot width.
                // The callbacks come from the State holders above.
                detectPickByDragGestures(slot, pressNow, downNow, moveNow, releaseNow)
            },
    ) {
        // The lens is hidden when selected matches no option, and before the track has a measured
        // width.
        if (lensIndex >= 0 && slot > 0f) {
            // The lens is one slot wide with a 3 dp inset. The scale layer sits after the padding,
            // so the visible lens shrinks about its own centre.
            Box(
                Modifier
                    .offset { IntOffset(lensX.value.roundToInt(), 0) }
                    .width(slotDp)
                    .fillMaxHeight()
                    .padding(3.dp)
                    .graphicsLayer {
                        scaleX = lensScale
                        scaleY = lensScale
                    }
                    .background(t.lens, shape),
            )
        }
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            options.forEachIndexed { i, (key, label) ->
                val on = i == lensIndex
                // Keyed on lensIndex, so the label under a dragging finger takes the selected
                // colour before release.
                val ink by animateColorAsState(if (on) t.selected else t.idle, tween(160), label = "segInk")
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .semantics {
                            role = Role.Tab
                            // Semantics report the real selection. The click action counts as a
                            // tap, so on the current segment it triggers onReselect.
                            selectedSemantics = key == selected
                            onClick(label) { pick(i, byTap = true); true }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = ink,
                        fontSize = 12.5.sp,
                        fontWeight = if (on) FontWeight.Medium else FontWeight.Normal,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
