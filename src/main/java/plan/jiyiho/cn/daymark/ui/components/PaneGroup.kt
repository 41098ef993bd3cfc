/*
 * A vertical single-choice list for a side pane, where one highlight block and one accent dot mark
 * the chosen row. Both are positioned from the same y Animatable. The marked row is the drag row
 * while a finger is down, and the selected key's row otherwise. A LaunchedEffect moves the marker
 * whenever that index or the row height changes. A pointer handler maps y positions to rows
 * through callbacks held in rememberUpdatedState, calling onSelect only for a different key. Rows
 * also expose tab semantics, whose clicks take the same pick path.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected as selectedSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import plan.jiyiho.cn.daymark.ui.rememberTick
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * Every row has this fixed height, so a row index comes from y by plain division instead of
 * measuring rows.
 */
private val PaneRowHeight = 40.dp
private val PaneDotSize = 5.dp

/**
 * 双栏侧栏里的纵向单选列表：每行一个 [PaneItem]，右侧显示它的计数。
 *
 * 选中行垫一块纸色底，左侧一个强调色圆点；两者一起滑到新选中的行。点按选中；
 * 也可以按住上下拖，松手处的那行被选中。点按已选中的行不回调。
 */
@Composable
fun PaneGroup(
    items: List<PaneItem>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalDaymark.current
    val tick = rememberTick()
    val density = LocalDensity.current
    val rowPx = with(density) { PaneRowHeight.toPx() }
    // This is -1 when selected matches no item key. With no drag running, nothing is then marked
    // or drawn.
    val selectedIndex = items.indexOfFirst { it.key == selected }
    // The row under a dragging finger; null when no drag is running.
    var dragIndex by remember { mutableStateOf<Int?>(null) }
    val markIndex = dragIndex ?: selectedIndex

    // The marker dot sits at a fixed x; its y (the row centre) also places the row highlight.
    val dotX = remember { Animatable(0f) }
    val dotY = remember { Animatable(0f) }
    val placed = remember { mutableStateOf(false) }
    val dotXTarget = with(density) { 10.dp.toPx() }
    LaunchedEffect(markIndex, rowPx) {
        // With no marked row, clearing placed hides the highlight and dot. The next valid index
        // runs the placement call again.
        if (markIndex < 0) {
            placed.value = false
            return@LaunchedEffect
        }
        // The target y is the row centre: with 80 px rows, index 2 gives 2 * 80 + 40 = 200. The
        // effect is keyed on markIndex, so a new index cancels the running placement and starts
        // one toward the new row.
        animateDotsIntoPlace(this, dotX, dotXTarget, dotY, markIndex * rowPx + rowPx / 2f, placed)
    }

    // Maps a y position to a row: 130 px with 80 px rows gives 1. A y above the top truncates to
    // 0, and a y below the last row is clamped to the last index.
    fun rowAt(y: Float): Int = (y / rowPx).toInt().coerceIn(0, items.size - 1)
    fun pick(index: Int) {
        val key = items[index].key
        // Picking the already selected row does nothing, so neither tick nor onSelect runs.
        if (key != selected) {
            tick()
            onSelect(key)
        }
    }
    // Ending or cancelling a press drops dragIndex, which hands the marker back to the selected
    // row.
    val pressNow = rememberUpdatedState<(Boolean) -> Unit> { down -> if (!down) dragIndex = null }
    val downNow = rememberUpdatedState<(Offset) -> Unit> { dragIndex = null }
    val moveNow = rememberUpdatedState<(Offset) -> Unit> { p -> dragIndex = rowAt(p.y) }
    // A drag commits at the release row even outside the box, because rowAt clamps it. A press
    // released outside without dragging is ignored.
    val releaseNow = rememberUpdatedState<(Offset, Boolean, Boolean) -> Unit> { p, inside, dragged ->
        if (dragged || inside) pick(rowAt(p.y))
    }

    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier
            .fillMaxWidth()
            .pointerInput(items.size, rowPx) {
                // With no items, rowAt would clamp into 0..-1, which throws, so no gesture loop is
                // installed at all.
                if (items.isEmpty()) return@pointerInput
                val slop = viewConfiguration.touchSlop
                // The block is keyed on item count and row height, so it restarts only when row
                // mapping changes. The callbacks are read fresh from their State holders.
                awaitEachGesture { awaitPickByDragY(pressNow, downNow, slop, moveNow, releaseNow) }
            },
    ) {
        if (markIndex >= 0 && placed.value) {
            // The highlight's top is the dot's y minus half a row: 200 px with 80 px rows gives
            // 160, which is row 2's top. This keeps the block sliding in step with the dot.
            Box(
                Modifier
                    .offset { IntOffset(0, (dotY.value - rowPx / 2f).roundToInt()) }
                    .fillMaxWidth()
                    .height(PaneRowHeight)
                    .background(c.paper1, shape)
                    .border(1.dp, c.line, shape),
            )
            val half = with(density) { (PaneDotSize / 2).toPx() }
            // The dot's centre is at (dotX, dotY). Subtracting half its size turns that centre
            // into the top-left corner that offset places.
            Box(
                Modifier
                    .offset { IntOffset((dotX.value - half).roundToInt(), (dotY.value - half).roundToInt()) }
                    .size(PaneDotSize)
                    .background(c.accent, CircleShape),
            )
        }
        Column(Modifier.fillMaxWidth()) {
            items.forEachIndexed { i, item ->
                val on = i == markIndex
                // Keyed on markIndex rather than the selected key, so during a drag the text under
                // the finger darkens before anything is chosen.
                val ink by animateColorAsState(if (on) c.ink0 else c.ink1, tween(160), label = "paneInk")
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(PaneRowHeight)
                        .semantics {
                            role = Role.Tab
                            // The accessibility state follows the real selection. The click action
                            // goes through pick, so it skips the already selected row.
                            selectedSemantics = item.key == selected
                            onClick(item.text) { pick(i); true }
                        }
                        .padding(start = 22.dp, end = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        item.text,
                        modifier = Modifier.weight(1f),
                        color = ink,
                        fontSize = 13.sp,
                        fontWeight = if (on) FontWeight.Medium else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A null count leaves out both the spacer and the number.
                    if (item.count != null) {
                        Spacer(Modifier.width(8.dp))
                        Text(item.count.toString(), color = c.ink2, fontSize = 11.sp, fontFamily = DaymarkFonts.mono)
                    }
                }
            }
        }
    }
}
